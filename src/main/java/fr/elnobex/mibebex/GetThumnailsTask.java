/*
 * Downloads one image in the background and sets it on an ImageView, then starts an animation on
 * it if one was given.
 */
package fr.elnobex.mibebex;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class GetThumnailsTask extends AsyncTask<String, Void, Bitmap> {

   /**
    * Held weakly so that a pending download doesn't keep a discarded view alive. If the view has
    * been collected, the bitmap is dropped.
    */
   private final WeakReference<ImageView> rowReference;
   private final Animation mAnim;

   public GetThumnailsTask(ImageView aRowImage) {
      this.rowReference = new WeakReference<ImageView>(aRowImage);
      this.mAnim = null;
   }

   public GetThumnailsTask(ImageView aRowImage, Animation anAnim) {
      this.rowReference = new WeakReference<ImageView>(aRowImage);
      this.mAnim = anAnim;
   }

   @Override
   protected Bitmap doInBackground(String... aURLs) {
      return NetworkUtil.getBitmapData(aURLs[0]);
   }

   @Override
   protected void onPostExecute(Bitmap result) {
      if (!this.isCancelled() && this.rowReference != null) {
         final ImageView rowThumnail = this.rowReference.get(); 
         if (rowThumnail != null) {
            // A null bitmap is still set, which clears whatever image the view showed before.
            rowThumnail.setImageBitmap(result);
            if (this.mAnim != null)
               rowThumnail.startAnimation(mAnim);
         }
      }
   }

}
