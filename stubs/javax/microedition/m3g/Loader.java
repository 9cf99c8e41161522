// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

/**
 * Reads the stand-in's own small model format, not M3G files: the model blocks of the data files are
 * placeholders written by data/DataGen.java in this format.
 * count:int8, then per object type:int8 (0 Image2D, 1 Mesh), userID:int32 (big-endian), and
 * for an Image2D format:int8, width:int16, height:int16; for a Mesh its submesh count:int8.
 */
public class Loader {
    public static Object3D[] load(byte[] data, int offset) {
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(data, offset, data.length - offset));
        try {
            Object3D[] objects = new Object3D[in.readUnsignedByte()];
            for (int i = 0; i < objects.length; i++) {
                int type = in.readByte();
                int userID = in.readInt();
                if (type == 0) {
                    objects[i] = new Image2D(in.readUnsignedByte(), in.readShort(), in.readShort());
                } else if (type == 1) {
                    objects[i] = new Mesh(in.readUnsignedByte());
                } else {
                    throw new java.io.IOException("unknown object type " + type);
                }
                objects[i].setUserID(userID);
            }
            return objects;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not a stand-in model block: " + e);
        }
    }
}
