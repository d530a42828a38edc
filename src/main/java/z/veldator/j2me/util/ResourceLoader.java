/*
 * Loads named jar resources, as raw bytes or as a decoded image, through one shared instance;
 * loadImage decodes whatever loadBytes returns.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources packed in the MIDlet jar.
 */
public final class ResourceLoader
{
    /**
     * Created on the first getInstance call.
     */
    private static ResourceLoader instance;

    public static ResourceLoader getInstance()
    {
        if(instance == null)
            instance = new ResourceLoader();
        return instance;
    }

    /**
     * Returns null when the resource is missing or cannot be read.
     */
    public final byte[] loadBytes(String name)
    {
        try
        {
            // The leading slash makes the name absolute from the jar root instead of relative to
            // this class's package.
            InputStream in = getClass().getResourceAsStream("/" + name);
            if(in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop stops when read returns -1 at the end of the stream.
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public final Image loadImage(String name)
    {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
