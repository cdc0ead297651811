/*
 * Callback contract for one typesetting job: TypesetConverter reads getBoxes and getOption, then
 * reports dimensions and an image, or failure.
 */
package com.fenvetra.jml.typeset;

import java.awt.image.ImageProducer;

/**
  Public interface for typesetting boxes.
*/
public interface TypesetConsumer
{
	public void conversionDimension(int width, int height);

	public void conversionComplete(ImageProducer imageProducer);

	public void conversionFailed(Exception e);

	public String getBoxes();

	public String getOption(String key);
}
