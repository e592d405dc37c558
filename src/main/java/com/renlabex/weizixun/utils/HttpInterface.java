/*
 * Fetches paged lists from two showapi endpoints and passes each raw response string to a caller's
 * Handler. Each public method first checks connectivity through Utils.isConnect. When offline, it
 * sends an empty-string message at once. When online, an AsyncTask builds the query URL and calls
 * HttpUtil.getRequest in the background, then posts the result from onPostExecute. The Message's
 * what field names the request kind and arg1 carries the page number, so one Handler can serve
 * both methods and tell pages apart.
 */
package com.renlabex.weizixun.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.renlabex.weizixun.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

public class HttpInterface {

    /**
     * page must be a decimal integer string, or parseInt throws. It is sent unchanged and echoed
     * back in arg1. The message uses what RESULT_GETNEWS_SUCCESS whether or not the request
     * succeeded, so the handler must check obj.
     */
    public static void getNewsMsg(Context mContext,final String page,final String typeId,final Handler mHandler){
        // Offline path: no request is made, but a message is still sent, so the handler gets one
        // reply per call, here with an empty obj.
        if (!Utils.isConnect(mContext)) {
            String result = "";
            // The toast is skipped for page "1", so a first load fails silently while offline, but
            // a later page such as "2" shows network_error.
            if (!"1".equals(page)) {
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
                    .show();
            }
                Message msg = new Message();
                msg.what = Constant.RESULT_GETNEWS_SUCCESS;
                msg.obj = result;
                msg.arg1 = Integer.parseInt(page);
                mHandler.sendMessage(msg);
        }else{
            // doInBackground runs off the main thread. params holds page, then typeId, in the order
            // passed to execute.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        // A new formatter is made on each call because SimpleDateFormat is not
                        // thread-safe. It gives a 14-digit local time, down to the second, for
                        // showapi_timestamp.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String defDate=dateFormat.format(new Date());
                        // Values are joined as given: page "3" and typeId "5" make the URL end in
                        // "&page=3&typeId=5".
                        String Url = Constant.MAIN_SERVERPATH
                                + "?showapi_appid="
                                + Constant.showapi_appid
                                + "&showapi_sign="
                                + Constant.showapi_sign
                                + "&showapi_timestamp="
                                + defDate
                                + "&page=" + params[0]
                                + "&typeId=" + params[1];
                        // 日志中不输出签名
                        System.out.println("getNewsMsg==============" + Constant.MAIN_SERVERPATH
                                + "?page=" + params[0] + "&typeId=" + params[1]);
                        // Runs on the background thread. If it throws, result keeps its earlier
                        // value and the catches below decide what is returned.
                        result = HttpUtil.getRequest(Url);
                    } catch (ClientProtocolException e) {
                        // ClientProtocolException and the three timeout types below all extend
                        // IOException, so their clauses must come before it. Each of the four
                        // returns the errorcode -1 text.
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (ConnectionPoolTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (ConnectTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    }catch (IOException e) {
                        // Any other I/O failure or Exception leaves result as "", which the
                        // handler cannot tell apart from the offline case.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the main thread, so the Handler is called from there
                    // rather than from the worker.
                    super.onPostExecute(result);
                    Message msg = new Message();
                    msg.what = Constant.RESULT_GETNEWS_SUCCESS;
                    msg.obj = result;
                    // page is the enclosing method's final parameter, the same string that execute
                    // passed as params[0].
                    msg.arg1 = Integer.parseInt(page);
                    mHandler.sendMessage(msg);
                }
            }.execute(page,typeId);
        }
    }

    /**
     * Same flow as getNewsMsg, but it asks for PAGENUM items per page, sends no typeId, and tags
     * messages RESULT_GETWEIXIN_SUCCESS.
     */
    public static void getWeiixinMsg(Context mContext,final String page, final Handler mHandler) {
        // The offline branch mirrors getNewsMsg: obj is empty, a toast is shown unless page is
        // "1", and arg1 is taken from page.
        if (!Utils.isConnect(mContext)) {
            String result = "";
            if (!"1".equals(page)) {
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
                        .show();
            }
            Message msg = new Message();
            msg.what = Constant.RESULT_GETWEIXIN_SUCCESS;
            msg.obj = result;
            msg.arg1 = Integer.parseInt(page);
            mHandler.sendMessage(msg);
        }else {
            // params holds only page here, since execute is given a single argument.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String defDate = dateFormat.format(new Date());
                        // With PAGENUM 20 and page "2", the query ends in "&num=20&page=2", after
                        // the app id, sign and timestamp.
                        String Url = Constant.WEIIXNJINGXUAN_SERVERPATH
                                + "?showapi_appid="
                                + Constant.showapi_appid
                                + "&showapi_sign="
                                + Constant.showapi_sign
                                + "&showapi_timestamp="
                                + defDate
                                + "&num=" + Constant.PAGENUM
                                + "&page=" + params[0];
                        // 日志中不输出签名
                        System.out.println("getWeiixinMsg==============" + Constant.WEIIXNJINGXUAN_SERVERPATH
                                + "?num=" + Constant.PAGENUM + "&page=" + params[0]);
                        result = HttpUtil.getRequest(Url);
                    } catch (ClientProtocolException e) {
                        // The exceptions are mapped as in getNewsMsg: the four typed failures
                        // return the errorcode -1 text, and anything else returns "".
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (ConnectionPoolTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (ConnectTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        result = "{'errorcode':-1}";
                    }catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Message msg = new Message();
                    msg.what = Constant.RESULT_GETWEIXIN_SUCCESS;
                    msg.obj = result;
                    // arg1 lets the handler match the reply to the page it asked for. A
                    // non-numeric page throws NumberFormatException here, on the main thread.
                    msg.arg1 = Integer.parseInt(page);
                    mHandler.sendMessage(msg);
                }
            }.execute(page);
        }
    }
}
