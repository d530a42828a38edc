/*
 * Loads a two-layer tile map from a packed resource and exposes its size and tile bytes. load
 * reads a five-byte header and uses only the first two bytes, the column and row counts. It builds
 * the Level with fixed 20x20 tiles, then fills tiles[0] and after it tiles[1], each with
 * columns*rows bytes.
 */
package veldator.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import z.veldator.j2me.util.ResourceLoader;

public final class Level
{
  public static int x;
  public static int y;
  public static int z;

  private int tileCount;
  private byte columns;
  private byte rows;
  private byte tileWidth;
  private byte tileHeight;
  private byte[] flags;
  /**
   * Indexed as tiles[layer][index]; there are two layers, each columns*rows long.
   */
  public byte[][] tiles;

  private Level(byte columns, byte rows, byte tileWidth, byte tileHeight)
  {
    this.columns = columns;
    this.rows = rows;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    // For example, 10 columns by 8 rows give 80 tiles per layer.
    tileCount = this.columns * this.rows;

    flags = new byte[2];

    for (int i = 0; i < 2; i++) {
      flags[i] = -1;
    }

    tiles = new byte[2][tileCount];
  }

  public final byte getWidth()
  {
    return columns;
  }
  public final byte getHeight() {
    return rows;
  }
  public final byte getTileWidth() {
    return tileWidth;
  }
  public final byte getTileHeight() {
    return tileHeight;
  }

  private void setTile(int layer, int index, byte value) {
    tiles[layer][index] = value;
  }

  public static final Level load(String path)
  {
    try
    {
      ResourceLoader packerInstance = ResourceLoader.getInstance();
      byte[] levelData = packerInstance.loadBytes(path);
      ByteArrayInputStream bis = new ByteArrayInputStream(levelData);
      DataInputStream dis = new DataInputStream(bis);
      byte mapWidth = dis.readByte();
      byte mapHeight = dis.readByte();
      // the remaining header bytes are skipped; tiles are always 20x20
      dis.readByte();
      dis.readByte();
      dis.readByte();

      // A 10x8 map therefore needs 5 header bytes plus 2 * 80 tile bytes, 165 bytes in all.
      Level level = new Level(mapWidth, mapHeight, (byte)20, (byte)20);

      for (byte currentLayer = 0; currentLayer < 2; currentLayer = (byte)(currentLayer + 1)) {
        for (int w = 0; w < level.tileCount; w++) {
          byte tileId = dis.readByte();
          level.setTile(currentLayer, w, tileId);
        }
      }

      dis.close();

      return level;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
