/*
 * Provides a blocking form-encoded POST helper and a connectivity check for the SDK's background
 * request threads. doRequest encodes the parameter map as the request body, sends it and returns
 * the body of a 200 response as one string; every failure reaches the caller as a thrown
 * Exception. Callers check isNetworkConnected before doRequest so that offline requests are
 * skipped.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvelia.sdk.utils.MakeLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpReq {

	private static String TAG = HttpReq.class.getName();
	
    /**
     * Blocks on network I/O for up to the 5-second connect and read timeouts, so it must run off
     * the main thread.
     */
    public static String doRequest(String requestUrl, Map<String, String> params) throws Exception{
    	MakeLog.i(TAG, "doRequest url:" + requestUrl + " with params:" + params.toString());
    	HttpURLConnection httpConn = null;
    	String ret = null;
    	try {
            //手动编写http连接代码并且post数据              
            URL url = new URL(requestUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(5000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            //设置Content-Type参数需要与post数据参数值匹配 否则服务端获取不了posts数据
            httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");        
            // Builds key=value pairs joined by &, URL-encoded as UTF-8, in the map's iteration
            // order; entries with a null key or value are left out. Example: {a=1, b=x y} gives
            // a=1&b=x+y once the trailing & is removed.
            StringBuffer buffer = new StringBuffer();
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> element = iter.next();
                if(element.getKey() != null && element.getValue() != null) {
	                buffer.append(URLEncoder.encode(element.getKey().toString(),"UTF-8"));
	                buffer.append("=");
	                buffer.append(URLEncoder.encode(element.getValue().toString(),"UTF-8"));
	                buffer.append("&");
                }else{
                	MakeLog.e(TAG, "HttpReq contains null key-value ");
                }
            }
            // Guards the empty case, where no pair was written and there is no trailing & to drop.
            if(buffer.length() > 0) {
            	buffer = buffer.deleteCharAt(buffer.length() -1);
            }
            byte[] b = buffer.toString().getBytes();
            OutputStream os = httpConn.getOutputStream();                
            os.write(b);
            os.flush();
            os.close();
            
            // Any status other than 200 becomes an exception, so a returned string always comes
            // from a 200 response and is never null.
            int statusCode = httpConn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConn.getInputStream();
                //读取响应数据并把它们转换为String
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
                StringBuffer reBuf = new StringBuffer();
                String line;
                // readLine strips line breaks, so a multi-line body is joined into a single line;
                // an empty body returns an empty string.
                while((line = reader.readLine()) != null)
                {
                	reBuf.append(line);
                }
                ret = reBuf.toString();
                reader.close();
                is.close();
            }else{
            	MakeLog.e(TAG, "Error occur when try to visit the url:" 
            					+ url.getPath() 
            					+ " using HttpURLConnection");
                throw new Exception("Error occur when try to visit the url:" 
                					+ url.getPath() 
                					+ " using HttpURLConnection");
            } 
    	} catch(Exception e) {
    		MakeLog.e(TAG, "Error occur when try to visit the url:" 
    						+ requestUrl 
    						+ " using HttpURLConnection"
    						+ " and Exception is " + e);
    		// Every failure, including the non-200 exception thrown above, is wrapped once more
    		// with the cause's text.
    		throw new Exception("Error caused by " + e);
    	} finally {
    		// Runs on both success and failure, so the connection is released either way.
    		if (httpConn != null) httpConn.disconnect();
    	}
    	MakeLog.i(TAG, "doRequest url:" + requestUrl + " with params:" + params.toString() + "and result:" + ret);
    	return ret;
    }
    
	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public static boolean isNetworkConnected(Context context) {
        boolean netStatus = false;
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                netStatus = mNetworkInfo.isConnected();
            }
        }
        return netStatus;
    }
}
