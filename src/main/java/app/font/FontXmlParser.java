/*
 * Reads a font-family XML resource through an XmlPullParser and turns it into one of two
 * FontResult kinds. parse skips to the first start tag and hands off to readFontFamily, which
 * requires a font-family tag; readFontFamilyElement then reads the tag's attributes. If provider
 * authority, package and query are all set, it skips the children and returns a FontProviderFamily
 * whose FontRequest carries certificate lists from loadCertificates. Otherwise each child font tag
 * becomes a FontFile through readFontElement, other children are passed over with skipElement, and
 * the files are wrapped in a FontFamilyFiles. Checked parser and I/O exceptions leave parse
 * unchecked through sneakyThrow.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.provider.FontRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.core.R;

/**
 * A class that loads the content of XML files describing font families.
 */
public class FontXmlParser {

    /**
     * Common type for parse results; it declares no methods, so a result has to be checked against
     * FontProviderFamily or FontFamilyFiles before its data can be read.
     */
    public interface FontResult {
    }

    /**
     * Represents a single font file description.
     */
    public final static class FontFile {
        /**
         * String value of the font attribute as read by readFontElement; null when neither font
         * attribute is present.
         */
        private final String fileName;
        /**
         * Defaults to 400 when neither weight attribute is set.
         */
        private int weight;
        /**
         * True only when the style attribute value is 1.
         */
        private boolean italic;
        /**
         * Null when neither variation settings attribute is present.
         */
        private String variationSettings;
        private int ttcIndex;
        /**
         * 0 when the font attribute is absent or not a resource reference.
         */
        private int resourceId;

        public FontFile(String fileName, int weight, boolean italic, String variationSettings,
                        int ttcIndex, int resourceId) {
            this.fileName = fileName;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        public String getFileName() {
            return fileName;
        }

        public int getResourceId() {
            return resourceId;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public String getVariationSettings() {
            return variationSettings;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }

    }

    /**
     * Represents a font family loaded from a font provider.
     */
    public final static class FontProviderFamily implements FontResult {
        /**
         * Carries authority, package, query and the certificate sets decoded by loadCertificates.
         */
        private final FontRequest request;
        /**
         * Fetch strategy and timeout fall back to the defaults applied in readFontFamilyElement
         * when their attributes are absent.
         */
        private final int fetchStrategy;
        private final int timeoutMs;
        /**
         * Null when the system font family attribute is absent.
         */
        private final String systemFontFamilyName;

        public FontProviderFamily(FontRequest request, int fetchStrategy, int timeoutMs,
                                  String systemFontFamilyName) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.timeoutMs = timeoutMs;
            this.systemFontFamilyName = systemFontFamilyName;
        }

        public int getFetchStrategy() {
            return fetchStrategy;
        }

        public FontRequest getRequest() {
            return request;
        }

        public String getSystemFontFamilyName() {
            return systemFontFamilyName;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }
    }

    /**
     * Family declared by inline font child tags; readFontFamilyElement builds it only with at
     * least one entry, kept in document order.
     */
    public final static class FontFamilyFiles implements FontResult {
        private final FontFile[] fonts;

        public FontFamilyFiles(FontFile[] fonts) {
            this.fonts = fonts;
        }

        /**
         * Returns the stored array itself, so changes made through it are seen by every holder of
         * this object.
         */
        public FontFile[] getFonts() {
            return fonts;
        }

    }

    /**
     * Advances past any events before the first START_TAG; reaching END_DOCUMENT first raises an
     * XmlPullParserException. Returns null when the family has no font children.
     */
    public static FontResult parse(XmlPullParser parser, Resources resources) {
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }

            return readFontFamily(parser, resources);
        } catch (XmlPullParserException | IOException e) {
            // sneakyThrow never returns normally; the throw keyword only gives this catch block a
            // statement that ends it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Loads the certificate byte data from the given resource and returns a list of byte
     * arrays for each cert.
     */
    public static List<List<byte[]>> loadCertificates(Resources resources,
                                                      int certsRes) {
        // Resource id 0 means no certificate attribute was given, so there are no certificate
        // sets.
        if (certsRes == 0) {
            return Collections.emptyList();
        }
        // Check if we have an array or a single item.
        TypedArray typedArray = resources.obtainTypedArray(certsRes);
        try {

            // An empty array also gives an empty list; the finally block still recycles it.
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }

            List<List<byte[]>> result = new ArrayList<>();
            // The first entry's type decides the layout: a reference means each entry names its
            // own string array and yields one set, otherwise certsRes is itself one string array
            // forming a single set. E.g. an array of two references gives a list of two lists.
            if (getResourceType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                // we have an array of certs
                for (int i = 0; i < typedArray.length(); i++) {
                    int certId = typedArray.getResourceId(i, 0);
                    // Entries that do not resolve to a resource give 0 and are left out, so the
                    // result can hold fewer sets than the array has entries.
                    if (certId != 0) {
                        String[] certs = resources.getStringArray(certId);
                        result.add(decodeBase64Array(certs));
                    }
                }
            } else {
                String[] certs = resources.getStringArray(certsRes);
                result.add(decodeBase64Array(certs));
            }

            return result;
        } finally {
            // Runs on every return path, including the early empty return; the TypedArray must not
            // be touched after recycling.
            typedArray.recycle();
        }
    }

    private static int getResourceType(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }

    private static FontResult readFontFamily(XmlPullParser parser,
                                             Resources resources) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a start tag named font-family,
        // in any namespace.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFontFamilyElement(parser, resources);
        } else {
            skipElement(parser);
        }
        return null;
    }

    private static FontResult readFontFamilyElement(XmlPullParser parser,
                                                    Resources resources) throws XmlPullParserException, IOException {
        // All family attributes are read here, before the parser advances, because the attribute
        // set reflects the tag the parser is currently on.
        TypedArray typedArray = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamily);
        String authority = typedArray.getString(R.styleable.FontFamily_fontProviderAuthority);
        String pkg = typedArray.getString(R.styleable.FontFamily_fontProviderPackage);
        String providerQuery = typedArray.getString(R.styleable.FontFamily_fontProviderQuery);
        int certRes = typedArray.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
        // When these attributes are absent, the fetch strategy defaults to 1 and the timeout to
        // 500 ms.
        int fetchStrategy = typedArray.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        int timeoutMs = typedArray.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
        String systemFontFamilyName = typedArray.getString(R.styleable.FontFamily_fontProviderSystemFontFamily);
        typedArray.recycle();
        // All three of authority, package and query are needed for a provider family; if any is
        // missing the tag is read as a list of font files and the other provider attributes go
        // unused.
        if (authority != null && pkg != null && providerQuery != null) {
            // Provider-based family: consume the rest of this tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipElement(parser);
            }
            // certRes of 0 yields an empty certificate list.
            List<List<byte[]>> certs = loadCertificates(resources, certRes);
            return new FontProviderFamily(new FontRequest(authority, pkg, providerQuery,
                    certs), fetchStrategy, timeoutMs, systemFontFamilyName);
        }
        // We are dealing with normal xml.
        List<FontFile> fontFamilyFiles = new ArrayList<>();
        // Stops at the family's END_TAG; text and other non-start events are passed over by the
        // continue, font children are read and any other child is skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            if (tag.equals("font")) {
                fontFamilyFiles.add(readFontElement(parser, resources));
            } else {
                skipElement(parser);
            }
        }

        // A family with no font children gives null rather than an empty FontFamilyFiles.
        if (fontFamilyFiles.isEmpty()) {
            return null;
        }
        return new FontFamilyFiles(fontFamilyFiles.toArray(
                new FontFile[fontFamilyFiles.size()]));
    }

    private static FontFile readFontElement(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        // Each attribute prefers the app-namespace value and falls back to the android one when
        // the former is absent. E.g. only android:fontWeight set to 700 gives 700, and neither set
        // gives 400.
        TypedArray typedArray = resources.obtainAttributes(
                Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
        int weight = typedArray.getInt(
                typedArray.hasValue(R.styleable.FontFamilyFont_fontWeight) ? R.styleable.FontFamilyFont_fontWeight : R.styleable.FontFamilyFont_android_fontWeight,
                400);
        // A style value of 1 means italic; 0 or any other value gives upright.
        boolean isItalic = typedArray.getInt(
                typedArray.hasValue(R.styleable.FontFamilyFont_fontStyle) ? R.styleable.FontFamilyFont_fontStyle : R.styleable.FontFamilyFont_android_fontStyle, 0) == 1;
        int ttcIndex = typedArray.getInt(
                typedArray.hasValue(R.styleable.FontFamilyFont_ttcIndex) ? R.styleable.FontFamilyFont_ttcIndex : R.styleable.FontFamilyFont_android_ttcIndex, 0);
        String variationSettings = typedArray.getString(
                typedArray.hasValue(R.styleable.FontFamilyFont_fontVariationSettings) ? R.styleable.FontFamilyFont_fontVariationSettings : R.styleable.FontFamilyFont_android_fontVariationSettings);
        // The same chosen font attribute supplies both the resource id and the string stored as
        // fileName.
        int resourceId = typedArray.getResourceId(
                typedArray.hasValue(R.styleable.FontFamilyFont_font) ? R.styleable.FontFamilyFont_font : R.styleable.FontFamilyFont_android_font, 0);
        String filename = typedArray.getString(
                typedArray.hasValue(R.styleable.FontFamilyFont_font) ? R.styleable.FontFamilyFont_font : R.styleable.FontFamilyFont_android_font);
        typedArray.recycle();
        // Consumes any children so the caller's loop resumes after this font's END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new FontFile(filename, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    /**
     * Expects the parser on a start tag and counts nesting: depth starts at 1 for that tag, rises
     * on each nested start and falls on each end, stopping at the matching end. E.g. from <a> over
     * <a><b/></a>: <b> makes 2, </b> makes 1, </a> makes 0.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int token = parser.next();
            switch (token) {
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
            }
        }
    }

    /**
     * Decodes each string with Base64.DEFAULT into one certificate byte array, keeping the input
     * order; a malformed string makes Base64.decode throw IllegalArgumentException.
     */
    private static List<byte[]> decodeBase64Array(String[] strings) {
        List<byte[]> result = new ArrayList<>();
        for (String string : strings) {
            result.add(Base64.decode(string, Base64.DEFAULT));
        }
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original exception
        // propagates unchanged; the RuntimeException return type is never produced.
        throw (T) thrown;
    }

}
