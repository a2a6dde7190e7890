package barcode.maxicode;

import c7.b_2;

import j7.c_2;

import java.util.Map;

import w6.d_2;
import w6.e_2;
import w6.g_2;
import w6.j_2;
import w6.l_2;
import w6.n_2;
import w6.o_2;
import w6.p_2;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements l_2 {

  private static final p_2[] NO_POINTS = new p_2[0];

  private final c_2 decoder = new c_2();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result
   */
  @Override
  public n_2 a(w6.c_2 image, Map hints)
      throws d_2, g_2, j_2 {
    // Only pure images are handled. Without the PURE_BARCODE hint the reader throws j_2.a() and
    // does no detection of its own.
    if (hints == null || !hints.containsKey(e_2.PURE_BARCODE)) {
      throw j_2.a();
    }

    b_2 bits = sampleGrid(image.a());

    c7.e_2 decoderResult = decoder.b(bits, hints);
    n_2 result = new n_2(decoderResult.g(),
                                            decoderResult.d(),
                                            NO_POINTS,
                                            w6.a_2.MAXICODE);

    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.i(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;
  }

  @Override
  public void b() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it. This is a specialized method that works exceptionally fast in this special
   * case.
   */
  private static b_2 sampleGrid(b_2 image) throws j_2 {

    // With no enclosing rectangle there is nothing to sample, so this fails the same way as a
    // missing hint.
    int[] enclosingRectangle = image.f();
    if (enclosingRectangle == null) {
      throw j_2.a();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    b_2 bits = new b_2(30, 33);
    for (int y = 0; y < 33; y++) {
      // Samples the centre of each of 33 rows. For example, with height 330, row 0 reads
      // top+(0+165)/33 = top+5 and row 1 reads top+(330+165)/33 = top+15.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // odd rows are shifted by half a module
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.d(ix, iy)) {
          bits.m(x, y);
        }
      }
    }
    return bits;
  }

}
