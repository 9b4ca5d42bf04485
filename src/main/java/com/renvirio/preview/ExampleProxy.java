/*
 * Titanium view proxy that shows a live MJPEG preview from a camera over HTTP. createView builds
 * an ExampleView, which creates the MJpegView and stores it in the shared mMv field, so play and
 * stop need the view to exist first. play starts a background ShowLiveViewTask that retries the
 * connection. Its onPostExecute runs on the UI thread, hands the stream to mMv and fires the
 * stored callback with a success event. Both stop and any later play cancel the running task, so
 * the proxy tracks at most one task at a time.
 */
package com.renvirio.preview;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;
import org.json.JSONException;

@Kroll.proxy(creatableInModule=PreviewtestModule.class)
public class ExampleProxy extends TiViewProxy {
    
    private static final String LCAT = "LivePreview";

    /**
     * Set by play and cleared by stop, then read in onPostExecute, so a stop before the stream
     * opens means no success event is sent.
     */
    private KrollFunction playCallback;


    // IP address
    private final static String IP_ADDRESS = "192.168.1.1";

    private MJpegView mMv;
    /**
     * The task that is currently connecting, or null; each play replaces it, so an older task's
     * stream is never shown.
     */
    private ShowLiveViewTask livePreviewTask = null;
    
    @Override
    public TiUIView createView(Activity activity) {
        TiUIView view = new ExampleView(this);
        // Lets the preview fill its parent in both directions by default.
        view.getLayoutParams().autoFillsHeight = true;
        view.getLayoutParams().autoFillsWidth = true;
        return view;
    }

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
        if (options.containsKey("message")) {
            Log.d(LCAT, "example created with message: " + options.get("message"));
        }
    }
    
    // Methods
    @Kroll.method
    public void play(KrollFunction callback) {
        // Relies on mMv, which is only assigned when ExampleView is constructed.
        mMv.play();
        // Clearing it first means a play with a null callback also drops any callback kept from an
        // earlier play.
        playCallback = null;
        if (callback != null) {
            playCallback = callback;
        }
        if (livePreviewTask != null) {
            // Cancelling sends the old task's result to onCancelled, which closes it, instead of
            // to onPostExecute.
            livePreviewTask.cancel(true);
        }
        livePreviewTask = new ShowLiveViewTask();
        // The system property com.renvirio.preview.address (host:port) points play at another camera.
        livePreviewTask.execute(System.getProperty("com.renvirio.preview.address", IP_ADDRESS));
    }

    @Kroll.method
    public void stop() {
        playCallback = null;
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
            livePreviewTask = null;
        }
        mMv.stopPlay();
    }
    /*Connect to Camera and decode the data*/
    private class ShowLiveViewTask extends AsyncTask<String, String, MJpegInputStream> {

        @Override
        protected MJpegInputStream doInBackground(String... ipAddress) {
            MJpegInputStream mjis = null;
            // Up to 20 attempts, 500 ms apart, which is roughly 10 seconds before giving up. If
            // every attempt fails, or the task is cancelled while it waits, the task returns null.
            for (int i = 0; i < 20; i++) {
                HttpConnector camera = null;
                try {
                    // A fresh connector is built on each attempt, and an IO failure and a JSON
                    // failure lead to the same wait and retry.
                    camera = new HttpConnector(ipAddress[0]);
                    final InputStream is = camera.getLivePreview();
                    mjis = new MJpegInputStream(is);
                    // Stops retrying on the first stream that opens; mjis is only non-null on this
                    // path.
                    break;
                } catch (IOException e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                } catch (JSONException e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                }
            }
            return mjis;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            for (final String string : values) {
                Log.d(LCAT, "here log");
            }
        }

        @Override
        protected void onCancelled(MJpegInputStream mJpegInputStream) {
            // A stream opened after stop or a newer play is not shown, so it is closed here.
            if (mJpegInputStream != null) {
                try {
                    mJpegInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(MJpegInputStream mJpegInputStream) {
            Log.d(LCAT, "onPostExecute");
            // A null result means every attempt failed; the view and the callback are then left
            // untouched, so the script gets no event.
            if (mJpegInputStream != null) {
                mMv.setSource(mJpegInputStream);

                if (playCallback != null) {
                    HashMap<String, Object> event = new HashMap<String, Object>();
                    event.put("success", true);
                    // The callback runs against this proxy's Kroll object with an event of the
                    // form {success: true}.
                    playCallback.call(getKrollObject(), event);
                }
            }
        }
    }

    private class ExampleView extends TiUIView {
    
        public ExampleView(TiViewProxy proxy) {
            super(proxy);
            
            // Wraps the MJPEG view in a TiCompositeLayout using the requested arrangement

            LayoutArrangement arrangement = LayoutArrangement.DEFAULT;

            // Any layout value other than horizontal or vertical keeps the default arrangement.
            if (proxy.hasProperty("layout")) {
                String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
                if (layoutProperty.equals("horizontal")) {
                    arrangement = LayoutArrangement.HORIZONTAL;
                } else if (layoutProperty.equals("vertical")) {
                    arrangement = LayoutArrangement.VERTICAL;
                }
            }
            // Assigning the outer proxy's mMv here is what makes play and stop usable later.
            mMv = new MJpegView(proxy.getActivity());
            TiCompositeLayout layout = new TiCompositeLayout(proxy.getActivity(), arrangement);
            layout.addView(mMv);
            setNativeView(layout);
        }
        
        @Override
        public void processProperties(KrollDict d) {
            super.processProperties(d);
        }
    }
}
