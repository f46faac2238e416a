/*
 * Static helpers that run an optional first step off the UI thread and a second step on it, plus
 * error logging and URL opening. runInBackground is the core: with an Activity, it starts a thread
 * that runs first and then posts second through runOnUiThread. runSafely and runForView pick that
 * path, an inline run or View.post based on their argument.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public abstract class AdUtils {


    /**
     * Runs first on the current worker thread, then queues second on the view. If post returns
     * false, second runs here on the worker thread instead.
     */
    private static void runThenPost(Runnable first, final View host, final Runnable second){
        try{
            if(first!=null) first.run();
            if(!host.post(second))
                second.run();
        } catch (Exception er){
            er.printStackTrace();
        }
    }
    /**
     * If first throws, the exception is printed and second is never posted.
     */
    private static void runThenOnUi(Runnable first, final Runnable second, final Activity a){
        try{
            if(first!=null) first.run();
            if(second!=null) a.runOnUiThread(second);
        } catch (Exception er){
            er.printStackTrace();
        }
    }

    /**
     * Writes id and message at error level. Both stack traces are printed only if logging itself
     * throws.
     */
    public static void logError(Exception er, String tag, String id) {
        try{
            Log.e(tag, id + " " + er.getMessage());
        } catch (Exception errr){
            errr.printStackTrace();
            er.printStackTrace();
        }
    }

    /**
     * Any failure to start a viewer, such as no app handling the URI, is logged rather than
     * thrown.
     */
    public static void openUrl(Context context, String uriStr){
        try{
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)));
        } catch (Exception er){
            logError(er, "AppAdsMyC", "266");
        }
    }

    public static void runInBackground(final Activity host, final Runnable first, final Runnable second) {
        try {
            // Without a host, both steps run in order on the calling thread, so any sleep in first
            // blocks that thread.
            if(null==host){
                if(null!=first)first.run();
                if(null!=second)second.run();
            } else {
                Runnable both = new Runnable() {
                    @Override
                    public void run() {
                        runThenOnUi(first, second, host);
                    }
                };
                new Thread(both).start();
            }
        } catch (Exception er) {
            logError(er, "AppAdsMyC", "886");
        }
    }

    /**
     * Only an Activity context gets the worker-thread path; any other context runs both steps
     * inline.
     */
    public static void runSafely(Context context, final Runnable first, final Runnable second) {
        try{
            if(context instanceof Activity){
                runInBackground((Activity)context, first, second);
            } else {
                if(first!=null) first.run();
                if(second!=null) second.run();
            }
        } catch (Exception er){
            logError(er, "AppAdsMyC", "868");
        }

    }

    public static void runForView(final View view, final Runnable first, final Runnable second) {
        if(view==null){
            try{
                if(first!=null) first.run();
                if(second!=null) second.run();
            } catch (Exception er){er.printStackTrace();}

        } else {
            try{
                Context context = view.getContext();
                // A view without an Activity context queues second on its own post queue. If this
                // setup throws, runSafely falls back using the same steps.
                if(context instanceof Activity){
                    runInBackground((Activity)context, first, second);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runThenPost(first, view, second);
                        }
                    }).start();
                }
            } catch (Exception er){
                try{
                    runSafely(view.getContext(), first, second);
                } catch (Exception err){
                    err.printStackTrace();
                }
            }
        }
    }
}
