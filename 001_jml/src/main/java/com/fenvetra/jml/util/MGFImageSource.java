package com.fenvetra.jml.util;

/**
 * Image producer for binary Mathematica Graphics Format (MGF) data.
 *
 * @see java.awt.Image
 * @see java.awt.Toolkit#createImage(java.awt.image.ImageProducer)
 */
public class MGFImageSource implements java.awt.image.ImageProducer {

	java.awt.image.ImageProducer producer;

	/**
	 * Create a new MGFImageSource object from the binary data in <code>data</code>.
	 *
	 * @param data The MGF binary data
	 * @exception com.fenvetra.jml.MLException if the data could not be converted into an image
	 */
	public MGFImageSource(byte[] data) throws com.fenvetra.jml.MLException {
		// A null result is turned into an exception, so producer is never null once construction
		// finishes.
		producer = com.fenvetra.jml.nat.NativeEnvironment.mgfConvert(data);
		if (producer == null) {
			throw new com.fenvetra.jml.MLException("failed to construct MGF image");
		}
	}
	/**
	 * Every ImageProducer call goes straight to the converted producer.
	 */
	public void addConsumer(java.awt.image.ImageConsumer ic){producer.addConsumer(ic);}
	public boolean isConsumer(java.awt.image.ImageConsumer ic){return producer.isConsumer(ic);}
	public void removeConsumer(java.awt.image.ImageConsumer ic){producer.removeConsumer(ic);}
	public void requestTopDownLeftRightResend(java.awt.image.ImageConsumer ic){producer.requestTopDownLeftRightResend(ic);}
	public void startProduction(java.awt.image.ImageConsumer ic){producer.startProduction(ic);}
}
