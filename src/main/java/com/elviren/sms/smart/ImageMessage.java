package com.elviren.sms.smart;

import com.elviren.license.License;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.SmsService;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.PixelGrabber;

/**
 * Base functions common to the image based smart messages.
 */
abstract class ImageMessage extends SmartMessage {
  protected static final boolean strictMode = false;

  /**
   * These sizes are defaults; each subclass sets its own size before calling getImageString.
   */
  public ImageMessage(SmsService smsService) throws IllegalArgumentException {
    super(smsService);
    this.strings = null;
    this.imageWidth = 72;
    this.imageHeight = 14;
    this.image = null;
  }

  /**
   * Returns the specified image as a hexadecimal string: a header with width,
   * height and depth, followed by one bit per pixel.
   */
  protected String getImageString(Image image) {
    // Kept so that getImage() returns the image most recently encoded.
    this.image = image;
    int[] pixels = toBits(image); // get the image bitmap as an array of
                                  // ints
    StringBuffer sb = new StringBuffer(); // use this for building up the
                                          // hex string
    sb.append("00");
    // Each dimension must fit in two hex digits. For 72x14 the header is "00" "48" "0E" "01".
    String width = Integer.toHexString(this.imageWidth).toUpperCase();
    if (width.length() < 2) {
      width = new StringBuffer("0").append(width).toString();
    }
    
    sb.append(width);
    String height = Integer.toHexString(this.imageHeight).toUpperCase();
    if (height.length() < 2) {
      height = new StringBuffer("0").append(height).toString();
    }
    sb.append(height);
    sb.append("01"); // bpp (bits per pixel) always 01

    // Any pixels beyond a multiple of 8 are dropped. 72x14 gives 126 bytes, so the string is 8 +
    // 252 = 260 characters; 72x28 gives 8 + 504 = 512.
    int byteCount = pixels.length / 8;
    for (int i = 0; i < byteCount; i++) {
      StringBuffer bits = new StringBuffer();
      for (int j = 0; j < 8; j++) {
        // Each value is the 0 or 1 that toBits gives the pixel.
        int bit = pixels[i * 8 + j] & 1;
        bits.append(bit);
      }
      // The first pixel is the most significant bit. For example, "10100000" gives 160, written as
      // "A0".
      String byteval = Integer.toHexString(Integer.valueOf(bits.toString(), 2).intValue());
      if (byteval.length() < 2) {
        byteval = new StringBuffer("0").append(byteval).toString();
      }
      sb.append(byteval.toUpperCase());
    }

    return sb.toString();
  }

  /**
   * Returns the pixels of the image converted to gray shades, then to 1 for a dark and 0 for a
   * light pixel; for trial
   * licences a mark is drawn into the top-left corner.
   * 
   * @param img
   * @return the pixels, or null if the image is null or grabbing was aborted
   */
  private int[] toBits(Image img) {
    if (img == null) {
      return null;
    }
    // Waits until the image is loaded so that getWidth and getHeight return real sizes rather than
    // -1. An interrupt is ignored and processing goes on.
    Frame frame = new Frame();
    MediaTracker mt = new MediaTracker(frame);
    mt.addImage(img, 0);
    try {
      mt.waitForID(0);
    }
    catch (java.lang.InterruptedException ie) {
    }

    // Sized to the target area, not to the source image.
    int[] pixels;
    pixels = new int[this.imageWidth * this.imageHeight];

    float[] bluroperator = {0, 0, 0, 0, 4.2f, // 3x3 kernel scaling each pixel
                            0, 0, 0, 0};
    Kernel kernel = new Kernel(3, 3, bluroperator);
    ConvolveOp cop = new ConvolveOp(kernel);

    RenderingHints hints = new RenderingHints(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);

    ColorConvertOp ccop = new ColorConvertOp(cs, hints);

    // The image is drawn onto an opaque RGB image that starts black, so transparent areas come out
    // black.
    BufferedImage gsImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
    BufferedImage blurry = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
    BufferedImage sharpImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);

    Graphics2D g2d = gsImg.createGraphics();
    g2d.drawImage(img, 0, 0, null);

    ccop.filter(gsImg, blurry); // get source image in gray-shades
    cop.filter(blurry, sharpImg); // apply the kernel

    // the pixels are taken from the gray-shaded image
    PixelGrabber grabber = new PixelGrabber(blurry, 0, 0, this.imageWidth, this.imageHeight, pixels, 0, this.imageWidth);

    try {
      grabber.grabPixels();
      // An aborted grab returns null, which makes getImageString throw.
      if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
        return null;
      }
      // A dark gray shade becomes a set (black) pixel, 1, and a light one 0, as in the trial mark.
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = ((pixels[i] & 0xFF) < 128) ? 1 : 0;
      }

      boolean isTrialVersion = checkLicense();
      if (!smsService.getServiceName().equals(license.getProduct())) {
        isTrialVersion = true;
      }
      if (isTrialVersion) {
        int nPos = 0;
        // x runs over 11 rows and y over 23 columns, reading one '0' or '1' per pixel from the
        // string in order.
        for (int x = 0; x < 11; x++) {
          for (int y = 0; y < 23; y++) {
            try {
              pixels[x * this.imageWidth + y] = Integer.parseInt(String.valueOf(LOGO_BITS.charAt(nPos)));
              nPos++;
            }
            catch (Exception ex) {
            }
          }
        }
      }
    }
    catch (Exception ex) {
    }

    return pixels;
  }

  public Image getImage() {
    return this.image;
  }

  /**
   * Tries a licence for the service name first, then for "cconnect". Returns the trial flag, or
   * false when neither is found.
   */
  private boolean checkLicense() {
    try {
      license = LicenseVerify.validProductVersion(smsService.getServiceName(), "1.2");
    }
    catch (Exception ex) {
      try {
        license = LicenseVerify.validProductVersion("cconnect", "1.2");
      }
      catch (Exception e) {
      }
    }
    if (license != null) {
      return LicenseVerify.getTrial(license);
    }
    else {
      return false;
    }
  }

  protected String[] strings = null;
  protected int imageWidth = 0;
  protected int imageHeight = 0;

  private Image image = null;
  /**
   * Static, so it is shared by all messages and overwritten by each check.
   */
  private static License license = null;

  // trial mark, drawn row by row into the top-left 23x11 pixels
  private static final String LOGO_BITS =
      "1001110001000001000111000100010010000010010001001000000110001100100001010000001100011001000010011100010101010001110100000100101010100000011000001001001001000000110100010010010010010001100111000100000100011101000000000000000000000010000000000000000000000";
}
