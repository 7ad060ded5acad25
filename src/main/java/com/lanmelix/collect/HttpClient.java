/*
 * Wraps HttpURLConnection for one request per execute call. A caller sets the url, whose scheme
 * decides TLS, plus the method, headers and form parameters; execute then opens the connection,
 * applies request settings, writes a form body and/or a streamed body, and copies the response
 * into an OutputStream, closing the connection on every path. readString, sendString, executeJson
 * and postJson layer string and JSON conversion on top of execute.
 */
package com.lanmelix.collect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送HTTP请求的客户端实现
 *
 */
public class HttpClient {
    public static enum AuthType{
        NONE,BASIC;
    }

    Map<String,String> headers = new HashMap<String,String>();
    Map<String,String> formParams = new HashMap<String,String>();
    Map<String,String> cookies = new HashMap<String,String>();
    String url;
    AuthType authType = AuthType.NONE;
    boolean secure;
    String method = "GET";
    SSLContext sslContext;
    /**
     * Non-null only between open and close; isConnected relies on that.
     */
    HttpURLConnection connection;

    public HttpClient(){
    }

    public HttpClient(String url){
        setUrl(url);
    }

    public void setUrl(String url){
        this.url = url;
        // Scheme test ignores case, so "HTTPS:" also selects TLS.
        secure = url.toLowerCase().startsWith("https:");
    }

    public AuthType getAuthType() {
        return authType;
    }

    protected void configureSsl() throws IOException{
        try{
            // Runs only when secure is true, so the URL is https and the HttpsURLConnection cast
            // below holds.
            sslContext = SSLContext.getInstance("TLS");

            // 使用系统默认的证书校验和主机名校验
            sslContext.init(null, null,null);

            ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext
                    .getSocketFactory());

        }catch(NoSuchAlgorithmException e){
            // Checked exceptions are wrapped so open declares only IOException.
            throw new IOException(e);
        }catch(KeyManagementException e){
            throw new IOException(e);
        }
    }

    protected void configureRequest() throws ProtocolException{

        // Upper-cased, so "post" also works.
        connection.setRequestMethod(method.toUpperCase());

        // The form content type is only a default; executeJson puts a JSON type into headers
        // before this runs.
        if(headers==null || !headers.containsKey("Content-Type")){
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
        }

        if(headers!=null)
            for(String key:headers.keySet()){
                connection.setRequestProperty(key, headers.get(key));
            }

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    protected void writeFormBody() throws IOException {
        // Only POST sends form params, joined as key=value with "&" in HashMap order and written
        // without encoding, e.g. {a=1,b=2} gives "a=1&b=2" in some order.
        if(method.equalsIgnoreCase("post")){
            StringBuffer buf = new StringBuffer();
            for(Iterator<String> iter = formParams.keySet().iterator();iter.hasNext();){
                if(buf.length()>0)buf.append("&");
                String key = iter.next();
                buf.append(key+"="+formParams.get(key));
            }

            // With no form params nothing is written, leaving the stream to the body in execute.
            if(buf.length()>0){
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                connection.getOutputStream().write(buf.toString().getBytes("utf-8"));
                os.flush();
                os.close();
            }
        }
    }

    public void open() throws IOException{
        // A second open without close fails rather than dropping the live connection.
        if(isConnected()) throw new IOException("连接已经打开");
        connection = (HttpURLConnection)new URL(url).openConnection();
        if(secure){
            configureSsl();
        }

        configureRequest();
    }

    public void close(){
        if(connection!=null)
            try{
                connection.disconnect();
            }finally{
                connection = null;
            }
    }

    public boolean isConnected(){
        return connection!=null;
    }

    public void execute(InputStream in,OutputStream out)throws IOException{

        try{

            open();

            // Request properties must be set before the output stream is first taken, since
            // HttpURLConnection rejects them once connected.
            configureRequest();

            writeFormBody();

            if(in!=null){
                byte[] buffer = new byte[10240];
                int len =0 ;
                // Copies in 10 KB chunks until read returns 0 or -1.
                while((len=in.read(buffer))>0){
                    connection.getOutputStream().write(buffer, 0, len);
                }
            }

            int respCode = connection.getResponseCode();
            // Any status but 200, even 201 or 204, fails; for 400 and up the error body becomes
            // the message, otherwise only the code is given.
            if(respCode!=HttpURLConnection.HTTP_OK){
                if(respCode>=HttpURLConnection.HTTP_BAD_REQUEST){
                    InputStream es = connection.getErrorStream();
                    if (es == null)
                        throw new IOException("error response["+respCode+"]");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int count = 0;
                    while ((count = es.read())!=-1) {
                        bos.write(count);
                    }
                    String entity = new String(bos.toByteArray(),"UTF-8");
                    throw new IOException(entity);
                }else
                    throw new IOException("error response["+respCode+"]");
            }

            InputStream is = connection.getInputStream();
            int count = 0;

            while ((count = is.read())!=-1) {
                out.write(count);
            }

        }finally{
            // Runs on every path, so connection is null afterwards and the instance can be opened
            // again.
            close();
        }

    }

    public String readString(InputStream in)throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        execute(in,bos);
        return new String(bos.toByteArray(),"utf-8");
    }

    public String sendString(String in)throws IOException{
        ByteArrayInputStream bis = new ByteArrayInputStream(in.getBytes("utf-8"));
        return readString(bis);
    }

    public JSONObject executeJson(JSONObject in)throws IOException, JSONException{
        // Set before execute so configureRequest skips its form default.
        if(headers==null) headers = new HashMap<String,String>();
        if(!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }

        // With null input no body is streamed, only any form params.
        if(in==null){
            return new JSONObject(readString(null));
        }else{
            return new JSONObject(sendString(in.toString()));
        }
    }

    public JSONObject postJson(JSONObject in) throws IOException, JSONException{
        // The method change stays on this instance for later calls.
        method = "POST";
        return executeJson(in);
    }
}
