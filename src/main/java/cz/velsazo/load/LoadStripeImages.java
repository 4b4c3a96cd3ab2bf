/*
 * Fetches a file's stripe bitmap, from Cache under the ident plus "_str" or by downloading and
 * decoding it, and then shows it. When the file has more than one stripe, the bitmap is cut into
 * equal-width slices, one per view in the images list. Otherwise the whole bitmap goes into the
 * single image view. A decoded bitmap that the cache no longer holds is recycled once all its
 * slices exist.
 */
package cz.velsazo.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.R;

import java.io.InputStream;
import java.net.URL;

public class LoadStripeImages extends AsyncTask<LoadImageParams, Void, Bitmap> {

	private LoadImageParams	params;

	@Override
	protected Bitmap doInBackground(LoadImageParams... arg0) {

		this.params = arg0[0];

		Bitmap bitmap = null;
		try {

			// The "_str" suffix keeps stripe entries apart from the preview bitmaps cached under
			// the bare ident.
			if (Cache.getInstance().haveBitmap(arg0[0].getFile().getIdent() + "_str"))
				bitmap = Cache.getInstance().getBitmap(arg0[0].getFile().getIdent() + "_str");
			else {
				try (InputStream in = new URL(C.WEB_URL + arg0[0].getFile().getStripe()).openConnection().getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				Cache.getInstance().addBitmat(bitmap, arg0[0].getFile().getIdent() + "_str");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		try {
			// The stripe count chooses between the images list and the single view, so the params
			// must come from the matching constructor.
			if (this.params.getFile().getStripeCount() > 1) {
				int i = 0;
				// the stripe bitmap is cut into equal-width slices, one per image view
				for (ImageView image : this.params.getImages()) {
					if (result == null) image.setImageResource(R.color.black);
					else {
						// For a width of 1000 and 4 stripes each slice is 250 wide, starting at x
						// = 250 * i; with a width of 1002 the last 2 pixels are left out.
						image.setImageBitmap(Bitmap.createBitmap(result,
								((result.getWidth() / this.params.getFile().getStripeCount()) * i), 0,
								(result.getWidth() / this.params.getFile().getStripeCount()), result.getHeight()));
						image.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					i++;
				}
				if (result != null && Cache.getInstance().getBitmap(this.params.getFile().getIdent() + "_str") != result) {
					// The source is recycled only after every slice has been created from it, and
					// only when the cache no longer holds it for the next showing.
					result.recycle();
					System.gc();
				}
			} else {
				ImageView image = this.params.getImage();
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				// A failed load shows white in the single view, while sliced views turn black.
				if (result == null) image.setImageResource(R.color.white);
				else image.setImageBitmap(result);
				image.invalidate();

			}
		} catch (Exception ex) {

		}
	}
}
