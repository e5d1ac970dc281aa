/*
 * Renders a PDF from XML data and a named XSL template, then returns it Base64-encoded inside a
 * JSON object. createPDF resolves the template under the Template directory with getTemplatePath
 * and compiles it with getTransformer. It then builds a FOP pipeline from the shared config file
 * and streams the XSL output as SAX events into FOP, which writes the PDF bytes to an in-memory
 * buffer. Any failure is reported as a 400 carrying the exception message instead of propagating.
 */
package ru.dalsatro.oporalocal.processor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.encoding.Base64;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

import ru.dalsatro.oporalocal.util.Util;

public class ProcessorFOP {

    /**
     * FopFactory reads this config on every call, since no factory is kept between requests.
     */
    private static final String CONFIG_FILE_PATH = Util.ROOT_DIR + "/fop-config.xml";

    public static void createPDF(HttpServletResponse response, JsonObject param) throws Throwable {

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();

            // Read as characters, so the text does not depend on the JVM's charset or on the
            // encoding the XML declares.
            StreamSource xml_source = new StreamSource(new StringReader(param.getString("data")));

            Transformer transformerXSL = getTransformer(getTemplatePath(param.getString("template")));

            FopFactory fopFactory = getFopFactory(CONFIG_FILE_PATH);

            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
            // The XSLT output goes straight into FOP's handler as SAX events, so the stylesheet
            // must produce XSL-FO and no intermediate FO document is built.
            Result res = new SAXResult(fop.getDefaultHandler());

            transformerXSL.transform(xml_source, res);

            // The whole PDF is held in memory until it is encoded, so its size bounds heap use for
            // each request.
            String pdf = Base64.encode(out.toByteArray());

            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("pdf", pdf);

            Util.sendData(response, job.build());
        } catch (Throwable e) {
            // Because Throwable is caught, a missing "data" key, a rejected template name or a
            // broken stylesheet all end as a 400 response.
            Util.sendError(response, 400, e.getMessage());
            e.printStackTrace();
        } finally {
            out.close();
        }

    }

    private static String getTemplatePath(String template) throws Throwable {
        // Both paths are canonical, so ".." segments are resolved before the comparison. For
        // example, template "../secret" becomes ROOT_DIR/secret.xsl, which is outside Template and
        // is rejected.
        File baseDir = new File(Util.ROOT_DIR + "/Template").getCanonicalFile();
        File templateFile = new File(baseDir, template + ".xsl").getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling directory such as "Template2"
        // does not count as inside "Template".
        if (!templateFile.toPath().startsWith(baseDir.toPath())) {
            throw new IllegalArgumentException("Недопустимое имя шаблона: " + template);
        }
        return templateFile.getPath();
    }

    private static FopFactory getFopFactory(String fileName) throws Throwable {
        return FopFactory.newInstance(new File(fileName));
    }

    /**
     * The stream is closed whether newTransformer succeeds or throws.
     */
    private static Transformer getTransformer(String fileName) throws Throwable {
        File xsl_file = new File(fileName);
        FileInputStream xslFileStream = new FileInputStream(xsl_file);
        StreamSource xsl_source = new StreamSource(xslFileStream);

        TransformerFactory tfactory = TransformerFactory.newInstance();
        try {
            // запрет внешних DTD и сущностей во входящих XML-данных
            tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // процессор не поддерживает это свойство
        }
        Transformer transformer;
        try {
            // The stylesheet is read fully while it is compiled here, so closing the stream
            // afterwards leaves the returned transformer usable.
            transformer = tfactory.newTransformer(xsl_source);
        } finally {
            xslFileStream.close();
        }
        return transformer;
    }
}
