/*
 * Turns typeset box strings into bitmaps by sending them over one shared link to a program opened
 * through MLEnvironment. convert lazily creates a single environment and a single worker thread,
 * then queues the consumer. The worker's run loop keeps the link open and takes consumers in
 * arrival order. For each one it writes a ConvertToBitmapPacket built from the boxes and options,
 * then reads back the image bytes and box corners. Results go back through the consumer's
 * callbacks on the worker thread; only an environment failure in convert is reported on the
 * caller's thread.
 */
package com.fenvetra.jml.typeset;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;
import com.fenvetra.jml.util.MGFImageSource;

import java.awt.Color;
import java.util.Vector;

public class TypesetConverter extends Thread
{
	private static void debugPrint(String msg)
	{
	}

	// Conversion queue
	private static Object sync = new Object();
	/**
	 * FIFO of pending consumers, guarded by its own monitor; sync separately guards the converter
	 * and env fields.
	 */
	private static Vector queue = new Vector();
	/**
	 * Non-null while a worker thread exists; run clears it on exit so the next convert starts a
	 * fresh thread.
	 */
	private static TypesetConverter converter = null;
	private static MLEnvironment env = null;

	/*
	Queue the given consumer for conversion to bitmap.
	*/
	public static void convert(TypesetConsumer item)
	{
		try
		{
			synchronized (sync)
			{
				if (env == null)
				{
					// An MLException here is reported through conversionFailed, and env stays
					// null, so the next convert tries again.
					env = new MLEnvironment();
				}

				if (converter == null)
				{
					converter = new TypesetConverter();
					// Started before the item is added; the thread either opens the link or waits
					// in retrieveItem until addItem notifies it.
					converter.start();
				}

				// Queued under sync, so the field cannot be cleared between the check and this call.
				converter.addItem(item);
			}
		}
		catch (MLException mle)
		{
			item.conversionFailed(mle);
		}
	}

	/*
	Stop the given consumer.
	*/
	public static void cancel(TypesetConsumer item)
	{
		synchronized (sync)
		{
			if (converter != null)
			{
				// Only removes a consumer still waiting in the queue; one the worker has already
				// taken still gets its callbacks.
				converter.removeItem(item);
			}
		}
	}

	/*
	Disable the contructor.
	*/
	private TypesetConverter()
	{
	}

	/**
	 * Processes queued consumers one at a time, reopening the link
	 * after a link failure.
	 */
	public void run()
	{

		MLink link = null;

		try
		{
			while (true)
			{
				TypesetConsumer item = null;
				try
				{
					// The link is opened before an item is taken, so if opening fails no consumer
					// is told; queued items wait while the loop retries every two seconds.
					if (link == null)
					{
						link = env.openProgram0("Mathematica");
						link.connect();
					}

					item = retrieveItem();
					processItem(link, item);
					// Cleared after success so the catch below never reports a finished item as
					// failed.
					item = null;
				}
				catch (Exception e)
				{
					// Only an MLException counts as a broken link; others, such as
					// NumberFormatException from a FontSize option, leave the link open for the
					// next item.
					if (e instanceof MLException && link != null)
					{
						link.close();
						link = null;
					}

					e.printStackTrace();
					if (item != null)
					{
						item.conversionFailed(e);
						item = null;
					}

					try
					{
						// So we don't busy loop.
						Thread.sleep(2000);
					}
					catch (InterruptedException e2)
					{
					}
				}
			}
		}
		finally
		{
			// The loop never ends normally, so this runs only when something escapes the catch,
			// for example an Error or an exception thrown by conversionFailed.
			if (link != null)
			{
				link.close();
				link = null;
			}

			synchronized (sync)
			{
				converter = null;
			}
		}
	}

	// ---------------------------------------------------
	// Queue Access
	// ---------------------------------------------------

	private boolean hasItems()
	{
		synchronized (queue)
		{
			return !queue.isEmpty();
		}
	}

	private void addItem(TypesetConsumer item)
	{
		synchronized (queue)
		{
			queue.addElement(item);
			queue.notify();
		}
	}

	private void removeItem(TypesetConsumer item)
	{
		synchronized (queue)
		{
			queue.removeElement(item);
			queue.notify();
		}
	}

	private TypesetConsumer retrieveItem() throws InterruptedException
	{
		synchronized (queue)
		{
			while (queue.isEmpty())
			{
				// The timed wait inside the isEmpty loop means a missed notify costs at most 200
				// ms before the queue is checked again.
				queue.wait(200);
			}

			TypesetConsumer item = (TypesetConsumer)queue.firstElement();
			queue.removeElementAt(0);
			return item;
		}
	}

	private void processItem(MLink link, TypesetConsumer item) throws MLException
	{
		// Every option is read and parsed before the first write, so a bad number or color throws
		// before anything is put on the link.
		String boxes = item.getBoxes();

		String formatType = item.getOption("FormatType");
		String style = item.getOption("Style");
		String fontSizeStr = item.getOption("FontSize");
		String fontFamily = item.getOption("FontFamily");
		Color fontColor = parseColor(item.getOption("FontColor"));
		Color background = parseColor(item.getOption("Background"));
		String pageWidthStr = item.getOption("PageWidth");
		String styleDefinitions = item.getOption("StyleDefinitions");

		if (boxes == null)
		{
			boxes = "";
		}

		boxes = toLinearSyntax(boxes);

		int fontSize = 0;
		int pageWidth = 0;

		int argCount = 1;

		int boxDataArgs = 1;
		int cellArgs = 1;
		int notebookArgs = 1;

		// Each option raises the argument count of the head it is written under; the writes below
		// must keep the same set and order, or the declared counts won't match what is sent.
		if (formatType != null)
		{
			boxDataArgs++;
		}

		if (style != null)
		{
			cellArgs++;
		}

		if (fontSizeStr != null)
		{
			cellArgs++;
			fontSize = Integer.parseInt(fontSizeStr);
		}

		if (fontFamily != null)
		{
			cellArgs++;
		}

		if (fontColor != null)
		{
			cellArgs++;
		}

		if (background != null)
		{
			cellArgs++;
		}

		if (pageWidthStr != null)
		{
			cellArgs++;
			pageWidth = Integer.parseInt(pageWidthStr);
		}

		if (styleDefinitions != null)
		{
			notebookArgs++;
		}

		// This sets up the packet.
		link.putFunction("ConvertToBitmapPacket", argCount);

		// With every option set, the shape is
		// ConvertToBitmapPacket[Notebook[List[Cell[BoxData[boxes, formatType], style, rules...]],
		// Rule["StyleDefinitions", value]]]; with only FontSize "12" it is
		// ConvertToBitmapPacket[Cell[BoxData[boxes], Rule["FontSize", 12]]].
		if (notebookArgs > 1)
		{
			link.putFunction("Notebook", notebookArgs);
			link.putFunction("List", 1);
		}

		// StyleDefinitions alone still forces a Cell, because the List opened above declared one
		// argument.
		if (notebookArgs > 1 || cellArgs > 1)
		{
			link.putFunction("Cell", cellArgs);
		}

		link.putFunction("BoxData", boxDataArgs);
		link.putString(boxes);

		if (formatType != null)
		{
			link.putByteString(toByteArray(formatType));
		}

		if (style != null)
		{
			link.putByteString(toByteArray(style));
		}

		if (fontSizeStr != null)
		{
			putRule(link, "FontSize", fontSize);
		}

		if (fontFamily != null)
		{
			putRule(link, "FontFamily", fontFamily);
		}

		if (fontColor != null)
		{
			putRule(link, "FontColor", fontColor);
		}

		if (background != null)
		{
			putRule(link, "Background", background);
		}

		if (pageWidthStr != null)
		{
			putRule(link, "PageWidth", pageWidth);
		}

		if (styleDefinitions != null)
		{
			putRule(link, "StyleDefinitions", styleDefinitions);
		}

		link.endPacket();

		// ----------------------------------------
		// Get results.
		link.checkFunction("List");

		link.checkFunction("GraphicsData");

		link.getString();
		byte[] data = link.getByteString(0);

		// Box dimensions
		link.checkFunction("List");

		link.checkFunction("List");

		double x0 = link.getDouble();
		double y0 = link.getDouble();

		link.checkFunction("List");
		double x1 = link.getDouble();
		double y1 = link.getDouble();

		// The casts truncate toward zero: corners (0.0, 0.0) and (120.7, 35.2) give 120 by 35.
		int w = (int)(x1 - x0);
		int h = (int)(y1 - y0);

		// Called before the callbacks, so a callback that throws cannot skip it; dimensions are
		// then reported before the image.
		link.newPacket();
		item.conversionDimension(w, h);

		item.conversionComplete(new MGFImageSource(data));
	}

	private String toLinearSyntax(String boxes)
	{
		// A backslash followed by one of ! @ # % ^ & * ( ) _ + / ` becomes a single char from the
		// constants below, so a\^2 becomes a, UNICODE_BK_SL_SUPER, 2. Any other pair is copied
		// whole with its second char consumed, so \\^ keeps both backslashes and leaves ^ plain; a
		// lone trailing backslash is kept.
		int l = boxes.length();
		StringBuffer result = new StringBuffer(l);

		for (int i = 0; i < l; i++)
		{
			char ch = boxes.charAt(i);
			if (ch != '\\')
			{
				result.append(ch);
			}
			else
			{
				// Advancing i here makes a handled pair consume both chars once the for loop
				// increments again.
				if (++i == l)
				{
					result.append(ch);
				}
				else
				{
					char ch2 = boxes.charAt(i);

					switch (ch2)
					{
						case '!':
							{
								result.append(UNICODE_BK_SL_ACTIVATE);
							}
							break;

						case '@':
							{
								result.append(UNICODE_BK_SL_SQRT);
							}
							break;

						case '#':
							{
								result.append(UNICODE_BK_SL_SYMBOL);
							}
							break;

						case '%':
							{
								result.append(UNICODE_BK_SL_OTHER);
							}
							break;

						case '^':
							{
								result.append(UNICODE_BK_SL_SUPER);
							}
							break;

						case '&':
							{
								result.append(UNICODE_BK_SL_OVER);
							}
							break;

						case '*':
							{
								result.append(UNICODE_BK_SL_NORMAL);
							}
							break;

						case '(':
							{
								result.append(UNICODE_BK_SL_OPEN);
							}
							break;

						case ')':
							{
								result.append(UNICODE_BK_SL_CLOSE);
							}
							break;

						case '_':
							{
								result.append(UNICODE_BK_SL_SUB);
							}
							break;

						case '+':
							{
								result.append(UNICODE_BK_SL_UNDER);
							}
							break;

						case '/':
							{
								result.append(UNICODE_BK_SL_FRAC);
							}
							break;

						case '`':
							{
								result.append(UNICODE_BK_SL_FORM);
							}
							break;

						default:
							{
								result.append(ch);
								result.append(ch2);
							}
							break;
					}
				}
			}
		}

		return result.toString();
	}

	/**
	 * Instance-level targets of toLinearSyntax; each recognised escape maps to exactly one of
	 * these.
	 */
	private final char UNICODE_BK_SL_ACTIVATE = '\uf7c1';
	private final char UNICODE_BK_SL_SQRT = '\uf7c2';
	private final char UNICODE_BK_SL_SYMBOL = '\uf7c3';
	private final char UNICODE_BK_SL_OTHER = '\uf7c5';
	private final char UNICODE_BK_SL_SUPER = '\uf7c6';
	private final char UNICODE_BK_SL_OVER = '\uf7c7';
	private final char UNICODE_BK_SL_NORMAL = '\uf7c8';
	private final char UNICODE_BK_SL_OPEN = '\uf7c9';
	private final char UNICODE_BK_SL_CLOSE = '\uf7c0';
	private final char UNICODE_BK_SL_SUB = '\uf7ca';
	private final char UNICODE_BK_SL_UNDER = '\uf7cb';
	private final char UNICODE_BK_SL_FRAC = '\uf7cc';
	private final char UNICODE_BK_SL_FORM = '\uf7cd';

	private void putRule(MLink link, String name, String value) throws MLException
	{
		link.putFunction("Rule", 2);
		link.putString(name);
		link.putString(value);
	}

	private void putRule(MLink link, String name, byte[] value) throws MLException
	{
		link.putFunction("Rule", 2);
		link.putString(name);
		link.putByteString(value);
	}

	private void putRule(MLink link, String name, int value) throws MLException
	{
		link.putFunction("Rule", 2);
		link.putString(name);
		link.putInteger(value);
	}

	/**
	 * Components are scaled to 0..1, so #FF8000 is sent as RGBColor[1.0, 0.50196..., 0.0].
	 */
	private void putRule(MLink link, String name, Color value) throws MLException
	{
		link.putFunction("Rule", 2);
		link.putString(name);

		link.putFunction("RGBColor", 3);
		link.putDouble(value.getRed() / 255.0);
		link.putDouble(value.getGreen() / 255.0);
		link.putDouble(value.getBlue() / 255.0);
	}

	private Color parseColor(String colorStr)
	{
		if (colorStr == null)
		{
			return null;
		}

		// Needs at least seven characters with the first one ignored; shorter input throws
		// StringIndexOutOfBoundsException and non-hex digits throw NumberFormatException. For
		// example, "#FF8000" gives 255, 128, 0.
		return new Color(Integer.parseInt(colorStr.substring(1, 3), 16),
						 Integer.parseInt(colorStr.substring(3, 5), 16),
						 Integer.parseInt(colorStr.substring(5, 7), 16));
	}

	private byte[] toByteArray(String value)
	{
		byte[] result = new byte[value.length()];
		for (int i = 0; i < result.length; i++)
		{
			// Keeps only the low 8 bits of each char, so any char above 255 loses its high byte.
			result[i] = (byte)value.charAt(i);
		}
		return result;
	}
}
