package com.alnovel.android.widgets;

import i1.v_2;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements f1.i_2 {

  /**
   * A source that is not an InputStream throws ClassCastException, here and in b.
   */
  @Override
  public boolean a(Object source, f1.h_2 options) {
    return isSupported((InputStream) source, options);
  }

  @Override
  public v_2 b(Object source, int width, int height, f1.h_2 options) throws IOException {
    return decodeSvg((InputStream) source, width, height, options);
  }

  /**
   * Width, height and options are ignored.
   */
  public v_2 decodeSvg(InputStream source, int width, int height, f1.h_2 options) throws IOException {
    try {
      f2.g_2 svg = f2.g_2.h(source);
      return new p1.a_2(svg);
    } catch (f2.j_2 ex) {
      throw new IOException("Cannot load SVG from stream", ex);
    }
  }

  /**
   * Accepts every stream without reading it, so malformed input only fails in decodeSvg.
   */
  public boolean isSupported(InputStream source, f1.h_2 options) {
    return true;
  }

}
