/*
 * Helpers for HTTP fetches and bitmap loading. fetchFile issues a conditional GET on a fresh
 * client, follows 302 redirects and returns an HttpResult holding either an unwrapped body stream
 * or a not-modified flag. getFilename builds a local name from a URL's extension. loadBitmap
 * decodes a stream, and getReflectedBitmap scales an image and adds a faded mirror copy below it.
 */
package com.velmetec.apptronic.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.velmetec.apptronic.AppActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class Util {

	/**
	 * Either a body stream or a not-modified marker; when notModified is true the stream is always
	 * null.
	 */
	public static class HttpResult {
		public HttpResult(InputStream in, boolean notModified) {
			if (notModified) {
				this.notModified=true;
				this.in=null;
			} else {
				this.notModified=false;
				this.in=in;
			}
		}
		private InputStream in=null;
		public InputStream getIn() {
			return in;
		}
		public boolean isNotModified() {
			return notModified;
		}
		private boolean notModified=false;
	};

	
	/**
	 * Each call builds its own client. Failing responses shut it down before throwing, while a 200
	 * leaves it open because the caller still reads the returned stream.
	 */
	public static HttpResult fetchFile(String url, String lastModified) throws ClientProtocolException, IOException, URISyntaxException {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		DefaultHttpClient httpClient=new DefaultHttpClient(params);

		HttpGet prerollGet=new HttpGet();
		URI uri=new URI(url);
		prerollGet.addHeader("Host", uri.getHost());
		prerollGet.addHeader("User-Agent", AppActivity.userAgent);
		// With a date the request is conditional and may return 304; without one it always asks
		// for a full body.
		if ((lastModified!=null)&&(lastModified.length()>0)){
			prerollGet.addHeader("If-Modified-Since", lastModified);
			prerollGet.addHeader("Cache-Control", "no-store, no-transform");
		} else {
			prerollGet.addHeader("Cache-Control", "no-cache, no-transform");
		}
		prerollGet.addHeader("Accept-Encoding","gzip, deflate");
		
		HttpResponse response=null;
		final int MAX_REDIRECT=30;
		int redirects=0;
		// After 30 consecutive 302s the last response is still 302, so it ends in the "HTTP not
		// OK:302" exception below.
		while (redirects<MAX_REDIRECT) {
			prerollGet.setURI(uri);
			response=httpClient.execute(prerollGet);
			if (response.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY) {
				//302
				url=response.getFirstHeader("Location").getValue();
				uri=new URI(url);
				redirects++;
			} else {
				break;
			}
		}
		HttpResult result=null;
		// A 304 only counts as valid when the request sent If-Modified-Since.
		if (response.getStatusLine().getStatusCode()==HttpStatus.SC_NOT_MODIFIED) {
			if ((lastModified!=null)&&(lastModified.length()>0)) {
				result=new HttpResult(null, true);
			} else {
				//wasn't a real response, an error
				httpClient.getConnectionManager().shutdown();
				throw new IOException("Not Modifed returned without modification date in header");
			}
		} else if (response.getStatusLine().getStatusCode()==HttpStatus.SC_NOT_FOUND) {
			httpClient.getConnectionManager().shutdown();
			// The message is the last URL tried, after any redirects.
			throw new FileNotFoundException(url);
		} else if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
			// The caller owns this stream and must close it.
			InputStream in=response.getEntity().getContent();
			Header contentEncoding=response.getFirstHeader("Content-Encoding");
			// gzip and deflate, the encodings asked for, are unwrapped; any other is returned as received.
			if ((contentEncoding!=null)&&(contentEncoding.getValue().equalsIgnoreCase("gzip"))) {
				in=new GZIPInputStream(in);
			} else if ((contentEncoding!=null)&&(contentEncoding.getValue().equalsIgnoreCase("deflate"))) {
				in=new InflaterInputStream(in);
			}
			result=new HttpResult(in, false);
		} else {
			httpClient.getConnectionManager().shutdown();
			throw new IOException("HTTP not OK:"+response.getStatusLine().getStatusCode()+' '+response.getStatusLine().getReasonPhrase());
		}
		return result;
	}
	
	
	public static String getFilename(String prefix, String url) {
		StringBuffer fbuf=new StringBuffer(3*8);
		fbuf.append(prefix).append(".");
		String name=url.substring(url.lastIndexOf('/')+1);
		fbuf.append(name.substring(name.lastIndexOf('.')+1));
		return fbuf.toString();
	}

	public static BitmapDrawable loadBitmap(Resources resources, InputStream in) throws IOException {
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inPurgeable=true;
		opts.inInputShareable=true;
		System.gc();
		Bitmap bitmap=BitmapFactory.decodeStream(in,null,opts);
		// The stream is always closed here, so callers must not read it afterwards.
		in.close();
		BitmapDrawable d=new BitmapDrawable(resources,bitmap);
		d.setAntiAlias(true);
		return d;
	}
	
	/* returns reflected bitmap asset */
	public static BitmapDrawable getReflectedBitmap(Resources resources, int sep, Bitmap srcBitmap, int preferredWidth, int preferredHeight){

		/*
		 * calculate height and width
		 * from the preferred width
		 * but cropped if necessary by height
		 */
		float iconAspectRatio=(float)srcBitmap.getWidth()/(float)srcBitmap.getHeight();
		// The output is 1.75 times the scaled image height: a quarter top margin, the image, and
		// half its height of reflection.
		double reflectionSpacingModifier=3.0/4.0;
		// Worked case: a 100x100 source with preferredWidth 160 gives width 100 and a provisional
		// height of 175.
		int desiredWidth=(int) (preferredWidth*0.625f);
		int desiredHeight=(int) ((desiredWidth*(1.0+reflectionSpacingModifier))/iconAspectRatio);
		// If 175 exceeds preferredHeight 140, the width shrinks to 100*140/175=80 and the height
		// becomes 140.
		if (desiredHeight>preferredHeight) {
			desiredWidth=(int) ((float)desiredWidth*preferredHeight/desiredHeight);
			desiredHeight=preferredHeight;
		}
		// Removes the reflection allowance: 140/1.75=80, so the image is scaled to 80x80.
		desiredHeight=(int) (desiredHeight/(1.0+reflectionSpacingModifier));
		// Bitmaps cannot have zero size, so this returns an unreflected copy instead. srcBitmap is
		// recycled on both paths, or returned itself when scaling an immutable image to its own size
		// hands it back, so callers must not reuse it.
		if ((desiredWidth==0)||(desiredHeight==0)) {
			Bitmap scaledBitmap=Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth(), srcBitmap.getHeight(), true);
			if (scaledBitmap!=srcBitmap) {
				srcBitmap.recycle();
			}
			BitmapDrawable ret=new BitmapDrawable(resources,scaledBitmap);
			ret.setAntiAlias(true);
			return ret;
		}
	    // From here on srcBitmap may be recycled, so callers must not reuse it.
	    Bitmap scaledBitmap=Bitmap.createScaledBitmap(srcBitmap, desiredWidth, desiredHeight, true);
		if (scaledBitmap!=srcBitmap) {
			srcBitmap.recycle();
		}
		
		//Create the Reflection
		Matrix matrix=new Matrix();
		matrix.preScale(1.0f,-1.0f);
		// Flips the bottom half of the scaled image vertically; 80 rows give a 40-row reflection.
		Bitmap reflectionBitmap=Bitmap.createBitmap(scaledBitmap,0,desiredHeight/2, desiredWidth, desiredHeight/2, matrix, false);

		//Create the Bitmap with reflection
		Bitmap bitmapWithReflection=Bitmap.createBitmap(
				desiredWidth, desiredHeight/4+desiredHeight+desiredHeight/2, Bitmap.Config.ARGB_8888
		);
		//Put together the original and reflection images
		Canvas canvas=new Canvas(bitmapWithReflection);
		// Drawn below the quarter-height margin: in the 80x80 case at y=20 on a 140-row canvas.
		canvas.drawBitmap(scaledBitmap,0f,desiredHeight/4,null);
		scaledBitmap.recycle();
		// The reflection starts sep rows below the image; a positive sep pushes its lowest sep
		// rows past the canvas edge.
		canvas.drawBitmap(reflectionBitmap, 0f, desiredHeight/4+desiredHeight+sep, null);
		reflectionBitmap.recycle();

		//Add a shader to the Paint object
		final int GRAD_START=0x70FFFFFF;
		final int GRAD_END=0x00FFFFFF;
		Paint paint=new Paint();
		LinearGradient shader=new LinearGradient(
				0f,desiredHeight/4+desiredHeight,0f,bitmapWithReflection.getHeight()+sep,
				GRAD_START,GRAD_END,
				Shader.TileMode.CLAMP
		);
		paint.setShader(shader);
		// DST_IN keeps the drawn pixels but scales their alpha by the gradient, so only the
		// reflection strip is faded.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(
			0f, desiredHeight/4+desiredHeight, desiredWidth, bitmapWithReflection.getHeight()+sep, paint
		);

		//gradient drawable
		BitmapDrawable ret=new BitmapDrawable(resources,bitmapWithReflection);
		ret.setAntiAlias(true);
		return ret;
	}

}
