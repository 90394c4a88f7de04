/*
 * Builds the User-Agent string from a base agent and a 12-character alphanumeric key, held in one
 * lazily created instance. loadUaKey looks for the key in memory, then in the exua file, then on
 * the server. setUaKey writes a key back to the file only when it has the valid form.
 * buildUserAgent returns null until setBaseAgent has been called.
 */
package net.dalrivik.portal.model;

import android.os.AsyncTask;
import android.os.Build;

import net.dalrivik.portal.logic.PortalStatusApi;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;

import java.io.IOException;

public class UserAgentProvider {

    private static UserAgentProvider instance  = null;
    private String baseAgent = null;
    private String uaKey = null;

    private UserAgentProvider(){
    }

    public static UserAgentProvider getInstance(){
        if(instance==null)
            instance = new UserAgentProvider();
        return instance;
    }

    private void saveUaKey(String ua_key) {
        Logger.log("setUaKeyToFile:"+ua_key);
        try {
            FileHelper.writeFile("exua", ua_key);
            Logger.log("UserAgent setUaKeyToFile exua : " + ua_key);
        } catch (IOException e) {
            Logger.logException(e);
            Logger.log("UserAgent setUaKeyToFile : false");
        }
    }
    public static interface BooleanCallback{
        void run( boolean success);
    }

    public boolean loadUaKey(final BooleanCallback cb){
        // true while the key is fetched asynchronously; the callback is then run from the task
        boolean waiting = false;
        boolean retv = true;
        if(uaKey==null || !uaKey.matches("^[a-zA-Z0-9]{12}$")){
            // A non-null line from the file is accepted as it is, so retv stays true even when
            // that line is not a valid key.
            String ua = readUaKeyFromFile();
            if (ua==null){
                if(cb==null){
                    // With no callback, the fetch runs on the calling thread and blocks it.
                    ua = PortalStatusApi.fetchUserAgentKey();
                    if (ua == null) {
                        ua = "ERROR2";
                        retv = false;
                    }
                    setUaKey(ua);
                } else {
                    waiting = true;
                    new AsyncTask<Void, Void, String>() {
                        protected String doInBackground(Void... params) {
                            return PortalStatusApi.fetchUserAgentKey();
                        }
                        
                        protected void onPostExecute(String result) {
                            boolean success = true;
                            if (result == null) { 
                                // ERROR2 is kept in memory but never saved, because setUaKey
                                // persists only valid keys, so a later load checks the file and
                                // then the server again.
                                result = "ERROR2";
                                success = false;
                            }
                            setUaKey(result);
                            cb.run(success);
                        }
                    }.execute();
                }
            } else{
                setUaKey(ua);
            }
        }
        // When the key was already valid or came from the file, the callback runs at once on the
        // caller's thread with the value that is also returned.
        if(cb!=null && !waiting){
           cb.run(retv);
        }
        return retv;
    }

    public String readUaKeyFromFile() {
        Logger.log("getUaKeyFromFile");
        String ua = null;
        try {
            ua = FileHelper.readFirstLine("exua");
            // Reading also replaces the cached key, even with an invalid line; on IOException the
            // cached key is left as it was.
            uaKey = ua;
        } catch (IOException e) {
            Logger.logException(e);
        }
        return ua;
    }

    public String buildUserAgent(){
        if(baseAgent == null)
            return null;
        if( uaKey == null)
            readUaKeyFromFile();

        String sp777Flag = "";
        if(uaKey != null){
            if(AppFlags.isGooglePlay){
                // A base of "X Pixel" with key abc123def456 yields "X Pixel spua_abc123def456", or
                // gpua_ when AppFlags.isGooglePlay is set.
                sp777Flag = " gpua_" + uaKey;
            }else{
                sp777Flag = " spua_" + uaKey;
            }
        }
        // The marker is appended with no space, giving for example a base followed by "
        // spua_abc123def456Maintenance", or the base followed directly by "Maintenance" when no
        // key is known.
        if (AppFlags.maintenanceMode) {
            sp777Flag += "Maintenance";
        }
        return baseAgent + sp777Flag;
    }

    public void setUaKey(String ua_key) {
        uaKey = ua_key;
        if(ua_key.matches("^[a-zA-Z0-9]{12}$")) {
            saveUaKey(uaKey);
        }
    }

    public void  setBaseAgent(String userAgent){
        // A base of "X" on a device whose Build.MODEL is "M1" becomes "X M1".
        baseAgent = userAgent + " " + Build.MODEL;
    }
}
