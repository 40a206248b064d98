/*
 * Checks FontXmlParser against font and array resources loaded under Robolectric. The cases are a
 * provider family with its request fields and nested certificate lists, a family of font files
 * with per-file attributes, an empty family that parses to null, and a document with no start tag,
 * which must raise XmlPullParserException.
 */
package app.font;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.util.Xml;

import com.torvilin.quickvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontXmlParserTest {
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    private FontXmlParser.FontResult parse(int id) {
        return FontXmlParser.parse(resources.getXml(id), resources);
    }

    /**
     * Joins each certificate's Arrays.toString with no separator, so "[4, 5][6]" means one list
     * holding two byte arrays, {4, 5} and {6}.
     */
    private static String bytes(List<byte[]> certs) {
        StringBuilder out = new StringBuilder();
        for (byte[] cert : certs) {
            out.append(java.util.Arrays.toString(cert));
        }
        return out.toString();
    }

    @Test
    public void providerFamilyWithAnArrayOfCertificateArrays() {
        FontXmlParser.FontProviderFamily family = (FontXmlParser.FontProviderFamily) parse(R.font.provider_family);
        assertEquals("com.example.fonts", family.getRequest().getProviderAuthority());
        assertEquals("com.example.fonts.pkg", family.getRequest().getProviderPackage());
        assertEquals("name=Sans", family.getRequest().getQuery());
        assertEquals(1000, family.getTimeoutMs());
        assertEquals(1, family.getFetchStrategy());
        List<List<byte[]>> certs = family.getRequest().getCertificates();
        // The certificate array is itself an array of arrays, giving two lists: the first holds
        // one certificate and the second holds two.
        assertEquals(2, certs.size());
        assertEquals("[1, 2, 3]", bytes(certs.get(0)));
        assertEquals("[4, 5][6]", bytes(certs.get(1)));
    }

    @Test
    public void certificatesFromASingleArrayOrNone() {
        List<List<byte[]>> certs = FontXmlParser.loadCertificates(resources, R.array.certs_b);
        assertEquals(1, certs.size());
        assertEquals("[4, 5][6]", bytes(certs.get(0)));
        // A resource id of 0 gives an empty list rather than an exception.
        assertTrue(FontXmlParser.loadCertificates(resources, 0).isEmpty());
    }

    @Test
    public void familyOfFontFiles() {
        FontXmlParser.FontFile[] fonts = ((FontXmlParser.FontFamilyFiles) parse(R.font.files_family)).getFonts();
        assertEquals(2, fonts.length);
        assertEquals(700, fonts[0].getWeight());
        assertTrue(fonts[0].isItalic());
        assertEquals(2, fonts[0].getTtcIndex());
        assertEquals("'wdth' 150", fonts[0].getVariationSettings());
        // Each font entry points at another font resource, and the parser reports both that
        // resource's id and its file name.
        assertEquals(R.font.provider_family, fonts[0].getResourceId());
        assertTrue(fonts[0].getFileName().endsWith("provider_family.xml"));
        assertEquals(400, fonts[1].getWeight());
        assertFalse(fonts[1].isItalic());
        assertEquals(R.font.empty_family, fonts[1].getResourceId());
    }

    @Test
    public void emptyFamilyGivesNull() {
        assertNull(parse(R.font.empty_family));
    }

    @Test
    public void documentWithNoStartTagFails() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<!-- nothing -->"));
        try {
            FontXmlParser.parse(parser, resources);
            // fail() throws an AssertionError, which the catch below also takes; the instanceof
            // check then rejects it, so the test still fails if parse returns normally.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof XmlPullParserException);
        }
    }
}
