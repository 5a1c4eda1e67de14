/*
 * Glide decoder that parses an SVG document from an InputStream with AndroidSVG and passes it on,
 * wrapped in a SimpleResource, for SvgDrawableTranscoder to render.
 */
package com.alnovel.android.widgets;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements ResourceDecoder {

  /**
   * A source that is not an InputStream throws ClassCastException, here and in decode.
   */
  @Override
  public boolean handles(Object source, Options options) {
    return isSupported((InputStream) source, options);
  }

  @Override
  public Resource decode(Object source, int width, int height, Options options) throws IOException {
    return decodeSvg((InputStream) source, width, height, options);
  }

  public Resource decodeSvg(InputStream source, int width, int height, Options options) throws IOException {
    try {
      SVG svg = SVG.getFromInputStream(source);
      return new SimpleResource(svg);
    } catch (SVGParseException ex) {
      // Parse errors are rethrown as IOException, the only checked exception decode declares, and
      // the original is kept as the cause.
      throw new IOException("Cannot load SVG from stream", ex);
    }
  }

  public boolean isSupported(InputStream source, Options options) {
    // Accepts every stream without inspecting it, so handles reports true for any InputStream
    // source.
    return true;
  }

}
