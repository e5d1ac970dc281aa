/*
 * Describes one HTTP call for WebRequest.send. A subclass fixes domain and urlAPI, can set param
 * in makeParam, which is appended to the URL, and can fill body in makeBody, usually through
 * addOption. It also supplies the Authorization header and, when isUseSSL is set, the SSL socket
 * factory. By default the method is POST and the body is whatever has been added.
 */
package ru.dalsatro.oporalocal;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import ru.dalsatro.oporalocal.util.SafeJO;

public abstract class QueryDescription {
    //HTTP заголовки
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final String HEAD_AUTHORIZATION = "Authorization";
    public static final String HEAD_CONTENT_TYPE = "Content-Type";
    public static final String HEAD_CONTENT_JSON = "application/json";
    //Методы
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    protected final String domain;
    protected final String urlAPI;
    protected String param = "";
    protected boolean isUseSSL;
    protected final JsonObjectBuilder body = Json.createObjectBuilder();

    public QueryDescription(String domain, String urlAPI, boolean isUseSSL) {
        this.domain = domain;
        this.urlAPI = urlAPI;
        this.isUseSSL = isUseSSL;
    }

    public QueryDescription(String domain, String urlAPI) {
        this(domain, urlAPI, false);
    }

    public void makeParam(Map<String, SbpOption> options, SafeJO jParam) {
        // Resetting param makes the URL plain domain plus urlAPI.
        param = "";
    }

    public void makeBody(Map<String, SbpOption> options, SafeJO jParam) {
    }

    protected void addOption(String jName, String optionName) {
        // Absent or empty options are left out of the body, so an int 0 or an empty text is not
        // sent. A bool is always sent.
        if (OLMSbpQrBase.isEmptyOption(optionName)) return;
        // This reads the static OLMSbpQrBase.options, not the options map passed to makeParam or
        // makeBody.
        SbpOption option = OLMSbpQrBase.options.get(optionName);
        if (option.getValueType() == SbpOption.ValueType.tBool) {
            body.add(jName, option.getB());
        } else if (option.getValueType() == SbpOption.ValueType.tFloat) {
            body.add(jName, option.getD());
        } else if (option.getValueType() == SbpOption.ValueType.tInt) {
            body.add(jName, option.getI());
        } else {//link, file, text
            body.add(jName, option.getS());
        }
    }

    /**
     * Вызывается при каждой отправке запроса.
     * Здесь можно осуществлять аутентификацию
     *
     * @return Возвращает заголовок авторизации
     */
    public abstract String getAuthorizationHeader();

    public abstract SSLSocketFactory getSSLSocketFactory() throws Throwable;

    public String getMethodRequest() {
        return METHOD_POST;
    }

    public JsonObject getBodyRequest() throws Throwable {
        // When nothing was added the result is {}, and WebRequest then writes no request body.
        return body.build();
    }

    protected String getUrlRequest() {
        // A domain D, urlAPI "/qr" and param "/42" give "D/qr/42". No separator is inserted
        // between the parts.
        String url = domain + urlAPI;
        if (!param.isEmpty())
            url += param;
        return url;
    }
}
