package com.ralvavex.common.drawing;

/** Higher level image handling class. */
public interface ImageFactory {

    /** Get a new Image.
     * @param imageData image data contained in a byte buffer
     * @param dim Dimension of new image
     * @return get a new Image instance with given image content
     * @throws OutOfMemoryError */
    public Image getImage(byte[] imageData, Dimension dim) throws OutOfMemoryError;
    
    public BufferedImage getBufferedImage(int width, int height);
}
