/*
 * Loads a file's preview bitmap in the background, taking it from Cache by ident or decoding it
 * from C.WEB_URL plus the file's image path and caching it. It then refreshes the file's info
 * through Api. onPostExecute shows a network error if that refresh found no network. It puts the
 * bitmap into the single ImageView from params, or the unknown-file icon when no bitmap was
 * obtained.
 */
package cz.velsazo.load;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.R;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.ApiHelper;

import java.io.InputStream;
import java.net.URL;

public class LoadImgImages extends AsyncTask<LoadImageParams, Void, Bitmap> {

	private LoadImageParams	params;
	private int					API_RETURN_CODE	= C.OK_ALL;

	@Override
	protected Bitmap doInBackground(LoadImageParams... arg0) {
		this.params = arg0[0];
		Bitmap bitmap = null;
		try {

			// A cache hit returns at once, so the Api update below is skipped for files already
			// cached.
			if (Cache.getInstance().haveBitmap(arg0[0].getFile().getIdent()))
				return Cache.getInstance().getBitmap(arg0[0].getFile().getIdent());

			try (InputStream in = new URL(C.WEB_URL + arg0[0].getFile().getImg()).openConnection().getInputStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}
			// Stored under the bare ident, while LoadStripeImages adds "_str", so the preview and
			// the stripe never share a key.
			Cache.getInstance().addBitmat(bitmap, arg0[0].getFile().getIdent());
		} catch (Exception e) {
			bitmap = null;
		}

		// Runs even when the image failed; only a missing network is kept for the UI thread.
		try {
			Api api = new Api(arg0[0].getContext());
			api.updateFile(arg0[0].getFile());

		} catch (NoNetworkErrorException e) {
			API_RETURN_CODE = C.KO_NO_NETWORK;
		} catch (Exception e) {

		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		try {
			if (API_RETURN_CODE == C.KO_NO_NETWORK) {
				ApiHelper.showNoNetworkError((Activity) this.params.getContext());
			}
			ImageView image = this.params.getImage();
			if (result == null) image.setImageResource(R.drawable.iconfileunknown);
			else image.setImageBitmap(result);
		} catch (Exception ex) {

		}
	}
}
