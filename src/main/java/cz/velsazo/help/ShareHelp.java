/*
 * Static helpers that pass a link from an Activity to other apps or the clipboard: browser share
 * pages, a mailto intent, or a clipboard copy. Each shared text starts with the share_text string
 * resource, then a space and the link.
 */
package cz.velsazo.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cz.velsazo.R;

public class ShareHelp {

	@SuppressLint("NewApi")
	public static void shareFacebook(Activity activity,String link,String fileName){
		// The share text and link go into the u parameter as given, without encoding, since
		// Uri.parse keeps the string as written.
		String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+activity.getString(R.string.share_text)+" "+link;
		Intent startFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		// startActivity throws ActivityNotFoundException when no app can handle the intent, and
		// none of these helpers catch it.
		activity.startActivity(startFacebook);
	}
	
	public static void shareTwitter(Activity activity, String link){
		String sharerUrl = "http://twitter.com/?status="+activity.getString(R.string.share_text)+" "+link;
		Intent startTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		activity.startActivity(startTwitter);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyLink(Activity activity,String link){
		// Below API 11 only the text-package ClipboardManager exists; from Honeycomb on, the
		// content-package one takes a ClipData labelled link.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			android.text.ClipboardManager clipboard= (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(link);
		}
		else{
			android.content.ClipboardManager clipboard= (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip =  ClipData.newPlainText("link", link);
			clipboard.setPrimaryClip(clip);
			
		}
		
	}
	
	public static void sendEmail(Activity activity,String link){
		// The address after mailto: is left empty, so no recipient is filled in, and ACTION_SENDTO
		// targets only apps that handle mailto.
		String mailto1 = "mailto:"; 
		String mailto2 = "?subject="+activity.getResources().getString(R.string.share_send_mail_subject);
		String mailto3 = "&body="+activity.getString(R.string.share_text)+" "+link;
		Intent send = new Intent(Intent.ACTION_SENDTO); 
		send.setData(Uri.parse(mailto1+mailto2+mailto3));
		activity.startActivity(send);
	}
}
