/*
 * Sends POST requests over HTTPS and turns each reply into a BaseResponse. uploadImage writes a
 * multipart/form-data body made of text fields followed by one binary part. sendRequest writes a
 * JSON body, which is optionally replaced by the output of RequestSigner. Both paths replace the
 * process-wide default SSL socket factory before opening their connection, then hand off to
 * readResponse, which reads the body only on HTTP 200. parseResponse decrypts a "payload" field
 * using the key, iv and salt of the same RequestData, so those must be set before sending. Every
 * named service method funnels through requestService, which builds the RequestData via DeviceUtil
 * and maps failures to error responses.
 */
package com.lorritor.request;

import android.content.Context;

import com.lorritor.crypto.AesSignatureVerifier;
import com.lorritor.crypto.RequestSigner;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.Constants;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public enum HttpRequester {

    INSTANCE;

    /**
     * Used for both the connect timeout and the read timeout: 150000 ms is 150 seconds.
     */
    private final int timeoutMs = 150000;

    /**
     * Any IO, algorithm or key-management failure becomes a CONNECT_TIMEOUT response, not only
     * real timeouts. params and imgData must be non-null. The reply is parsed with null request
     * data, so it is never decrypted.
     */
    public BaseResponse uploadImage(byte[] imgData, Map<String, String> params){

        try {
            // A fresh random UUID per upload, so the delimiter is unlikely to occur inside the
            // field values or the image bytes.
            String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
            String PREFIX = "--", LINE_END = "\r\n";
            String CONTENT_TYPE = "multipart/form-data";
            String CHARSET = "utf-8"; //设置编码

            URL url =  new URL(Constants.getRequestUrl("upload"));
            DebugLog.e("url:"+url);

            //SSL配置
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);

            // This sets the default for every HttpsURLConnection the process opens afterwards, not
            // just this one, and it must run before openConnection.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(ctx.getSocketFactory()));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Chunked mode streams the body in 64 KiB chunks, so no Content-Length has to be known
            // up front.
            conn.setChunkedStreamingMode(64*1024);
            conn.setReadTimeout(timeoutMs);
            conn.setConnectTimeout(timeoutMs);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            StringBuilder builder = new StringBuilder();
            // Each entry becomes one part: a boundary line, three header lines, a blank line, then
            // the value and CRLF. For example, {"a":"1"} gives "--B\r\nContent-Disposition:
            // form-data; name=\"a\"\r\n...\r\n\r\n1\r\n".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(PREFIX).append(BOUNDARY).append(LINE_END);
                builder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                builder.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                builder.append("Content-Transfer-Encoding: 8bit").append(LINE_END);
                builder.append(LINE_END);
                builder.append(entry.getValue()).append(LINE_END);
            }
            // Opening the output stream commits the request headers, so every setRequestProperty
            // call has to come before it.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(builder.toString().getBytes());

            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            // name是服务端要的文件的key
            sb.append("Content-Disposition: form-data; name=\"content\"; filename=\"buf_photo\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
            sb.append(LINE_END);
            // 文件头部附加信息
            dos.write(sb.toString().getBytes());
            // 文件内容
            dos.write(imgData, 0, imgData.length);
            // 换行
            dos.write(LINE_END.getBytes());
            // 请求结束标志
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            // The closing delimiter is the boundary with a trailing "--", written only after the
            // image part.
            dos.write(end_data);
            dos.flush();

            return readResponse(conn,null);

        } catch (final IOException e) {
            DebugLog.e(e.toString());
            return new BaseResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT);
        } catch (final NoSuchAlgorithmException e) {
            DebugLog.e(e.toString());
            return new BaseResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT);
        } catch (final KeyManagementException e) {
            DebugLog.e(e.toString());
            return new BaseResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT);
        }
    }


    /**
     * On any non-200 status the body is not read. Only the status and message are logged, and a
     * response built from an empty string is returned.
     */
    private BaseResponse readResponse(HttpURLConnection conn,RequestData requestData) throws IOException {
        int http_code = conn.getResponseCode();
        if (http_code == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = conn.getInputStream();
            return parseResponse(inputStream, requestData);
        }  else {
            BaseResponse response = new BaseResponse("");
            DebugLog.e("http_code : " + http_code + " -- " + conn.getResponseMessage());
            return response;
        }
    }


    /**
     * Only NoSuchAlgorithmException and KeyManagementException are turned into responses here.
     * Every IOException, including a malformed URL or a timeout, propagates to the caller.
     */
    public BaseResponse sendRequest(RequestData data,boolean isGeneralSignature) throws IOException {
        String reqBody = data.body;
        DebugLog.e("reqBody:"+reqBody);
        if (isGeneralSignature) {
            try {
                reqBody = RequestSigner.sign(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.e("signedBody:"+reqBody);
        }

        DebugLog.e("url:"+data.url);
        URL url = new URL(data.url);
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            TlsSocketFactory factory = new TlsSocketFactory(ctx.getSocketFactory());

            //设置SSL工厂
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(timeoutMs);
            conn.setConnectTimeout(timeoutMs);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/json");
            // 按字节长度声明，避免非ASCII字符导致长度不符
            byte[] bodyBytes = reqBody.getBytes();
            // The connection then expects exactly bodyBytes.length bytes, which is why the same
            // array is both measured and written.
            conn.setFixedLengthStreamingMode(bodyBytes.length);


            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(bodyBytes);
            outputStream.flush();
            // Passing data lets parseResponse decrypt the payload with data.key, data.iv and
            // data.salt.
            return readResponse(conn,data);

        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            return BaseResponse.createResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT, e.getMessage());
        } catch (final KeyManagementException e) {
            e.printStackTrace();
            return BaseResponse.createResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT, e.getMessage());
        }

    }

    /**
     * Always signs the body before sending.
     */
    public BaseResponse sendSignedRequest(final RequestData data) throws IOException {
       return sendRequest(data,true);
    }

    /**
     * Reads the whole stream into memory in 1 KiB steps. If a read fails, the bytes gathered so
     * far are kept. With null reqData the raw text is returned. A JSON object with "payload"
     * yields the verifyAndDecrypt result. A JSON object without it yields the raw text. Text that
     * is not JSON yields an empty string.
     */
    public BaseResponse parseResponse(InputStream inputStream, RequestData reqData) {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String resultData = new String(result.toByteArray());
        String decryptData = resultData;
        DebugLog.e("resultData:"+decryptData);
        if (reqData == null){
            return new BaseResponse(decryptData);
        }

        try {
            JSONObject jsonObject = new JSONObject(resultData);
            if (jsonObject.has("payload")){
                decryptData = AesSignatureVerifier.verifyAndDecrypt(jsonObject.optString("payload"),
                        reqData.key,reqData.iv, reqData.salt);
                DebugLog.e("decryptData:"+decryptData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            decryptData = "";
        }

        return new BaseResponse(decryptData);
    }

    /**
     * JSONException can only come from createRequest here, since sendSignedRequest declares only
     * IOException. It maps to PARAM_INVALID, while IO failures map to CONNECT_TIMEOUT.
     */
    private BaseResponse requestService(Context context, String requestJson, String transCode, String serviceId) {
        BaseResponse response;
        try {
            RequestData requestData = DeviceUtil.INSTANCE.createRequest(context, requestJson, transCode, serviceId);
            response = sendSignedRequest(requestData);
        } catch (final IOException e) {
            DebugLog.e("error : " + e.getMessage());
            String reason = e.getMessage();
            // A SocketTimeoutException swaps the exception message for a fixed reason text. Other
            // IO errors keep their own message.
            if (e instanceof SocketTimeoutException) {
                reason = "\u8bfb\u53d6\u54cd\u5e94\u8d85\u65f6";
            }
            response = BaseResponse.createResponse(BaseResponse.ResponseError.CONNECT_TIMEOUT, reason);
        } catch (final JSONException e) {
            DebugLog.e("error : " + e.getMessage());
            response = BaseResponse.createResponse(BaseResponse.ResponseError.PARAM_INVALID, e.getMessage());
        }
        return response;
    }

    /**
     * 识别身份证正面照信息
     */
    public BaseResponse recognizeIdCardFront(Context context, String ocrInfo, String transCode) {
        // Only the two ID-card recognition methods take the trans code from the caller. The others
        // pass fixed codes.
        return requestService(context, ocrInfo, transCode, "idcard_front_photo_ocr");
    }


    /**
     * 识别身份证反面照信息
     */
    public BaseResponse recognizeIdCardBack(final Context context, final String ocrInfo, final String transCode) {
        return requestService(context, ocrInfo, transCode, "idcard_back_photo_ocr");
    }


    /**
     * 验证身份证信息
     */
    public  BaseResponse verifyIdCard(final Context context, final String idCardOcr) {
        return requestService(context, idCardOcr, "2016", "idcard_verify");
    }

    /**
     * 活体检测
     */
    public  BaseResponse checkLiving(final Context context, final String actionInfo) {
        return requestService(context, actionInfo, "2017", "living_detection");
    }


    /**
     * 更新OCR识别结果
     */
    public  BaseResponse updateOcrInfo(final Context context, final String ocrRecordInfo) {
        return requestService(context, ocrRecordInfo, "1022", "update_ocr_info");
    }

    /**
     * 活体比对
     */
    public  BaseResponse compareFace(final Context context, final String imageInfo) {
        return requestService(context, imageInfo, "2019", "face_compare");
    }

    /**
     * 活体二次比对
     */
    public  BaseResponse compareFaceTwice(final Context context, final String imageInfo) {
        // Shares trans code "2019" with compareFace and differs only in its service id.
        return requestService(context, imageInfo, "2019", "face_compare_twice");
    }

    /**
     * 视频认证
     */
    public  BaseResponse videoAuth(final Context context, final String audioInfo) {
        return requestService(context, audioInfo, "F2001005", "video_auth");
    }

    /**
     * 请求配置
     */
    public BaseResponse queryConfig(Context context, String json_identity) {
       return requestService(context, json_identity, "1021", "queryconfig");
    }
}
