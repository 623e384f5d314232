/*
 * Checks the mapping between numeric storage datatype codes and JCR property types in both
 * directions. It then saves one file with typed single- and multi-valued properties through
 * typedFile and reads it back through sessions from both spi and direct. The read checks cover
 * each property's stored type, the conversions JCR allows on read, the conversions that must throw
 * ValueFormatException, and coercion of text into the datatype of an already defined property.
 * Further tests check the length and content of a large binary, that a returned Calendar is
 * detached from the stored value, and that PropertyInfoImpl gives values the type passed to it.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bridelin.jcr.spi.JcrTypes.PropType;
import com.bridelin.jcr.spi.PropertyInfoImpl;
import com.bridelin.jcr.spi.QNodeTypeDefinitions;
import com.bridelin.jcr.spi.XyNodeInfo;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Storage datatypes to JCR types and back, conversions on read, and their refusals, on both paths. */
public class ValueConversionTest extends JcrTestSupport
{
    /**
     * WHEN and WHEN_ISO denote the same instant; tests expect date reads to give WHEN as
     * milliseconds and WHEN_ISO as the string form.
     */
    private static final long WHEN = 1234567890123L;
    private static final String WHEN_ISO = "2009-02-13T23:31:30.123Z";

    @Test
    public void storageDatatypesMapToJcrTypesAndBack() throws Exception
    {
        // The array index is the storage code. Code 0 is STRING, pairs 1/2, 3/4, 5/6, 7/8, 9/10
        // and 11/12 are single/multi STRING, LONG, DATE, BOOLEAN, STRING and DOUBLE.
        PropType[] l_expected = { PropType.STRING, PropType.STRING, PropType.STRING, PropType.LONG, PropType.LONG,
            PropType.DATE, PropType.DATE, PropType.BOOLEAN, PropType.BOOLEAN, PropType.STRING, PropType.STRING,
            PropType.DOUBLE, PropType.DOUBLE };
        for (int l_code = 0; l_code < l_expected.length; l_code++)
        {
            // Every even code above zero is multi-valued; for example code 4 is a multi-valued
            // LONG and code 3 a single LONG.
            boolean l_multi = l_code > 0 && l_code % 2 == 0;
            assertEquals("code " + l_code, l_expected[l_code], PropertyTypeUtils.fromWfs(l_code));
            assertEquals("code " + l_code, l_multi, PropertyTypeUtils.isMultipleInWfs(l_code));
            // Codes 0, 9 and 10 also map to STRING, but fromJcr is expected to give only 1 or 2
            // for STRING, so the reverse check skips them.
            if (l_code != 0 && l_code != 9 && l_code != 10)
            {
                // Round trip, e.g. code 12 gives DOUBLE and multi, and fromJcr(DOUBLE, true) must
                // give back 12.
                assertEquals(l_code, PropertyTypeUtils.fromJcr(l_expected[l_code].getJcrType(), l_multi));
            }
        }
        // The first code past the table maps to UNDEFINED and is not multi-valued.
        assertEquals(PropType.UNDEFINED, PropertyTypeUtils.fromWfs(13));
        assertFalse(PropertyTypeUtils.isMultipleInWfs(13));
        // BINARY single-valued and NAME multi-valued have no storage code, so fromJcr must throw.
        assertThrows(RepositoryException.class, () -> PropertyTypeUtils.fromJcr(PropertyType.BINARY, false));
        assertThrows(RepositoryException.class, () -> PropertyTypeUtils.fromJcr(PropertyType.NAME, true));
    }

    @Test
    public void storedValuesKeepTheirTypesSingleAndMultiValued() throws Exception
    {
        String l_path = typedFile(spi("alice")).getPath();
        // Each row holds a property name, the expected JCR type and the expected text. Text
        // starting with "[" marks a multi-valued property, compared as its values joined with ", "
        // inside brackets, and "[]" is the empty array.
        Object[][] l_table = { { "t:vcString", PropertyType.STRING, "abc" }, { "t:vcLong", PropertyType.LONG, "42" },
            { "t:vcDouble", PropertyType.DOUBLE, "2.5" }, { "t:vcBool", PropertyType.BOOLEAN, "true" },
            { "t:vcDate", PropertyType.DATE, WHEN_ISO }, { "t:vcLongs", PropertyType.LONG, "[1, 2]" },
            { "t:vcBools", PropertyType.BOOLEAN, "[true, false]" }, { "t:vcDates", PropertyType.DATE, "[" + WHEN_ISO + "]" },
            { "t:vcStrings", PropertyType.STRING, "[x, y]" }, { "t:vcNone", PropertyType.STRING, "[]" },
            { "t:vcDoubles", PropertyType.DOUBLE, "[0.5, 2.5]" } };
        for (Session l_reader : readers())
        {
            for (Object[] l_row : l_table)
            {
                Property l_p = ((Node) l_reader.getItem(l_path)).getProperty((String) l_row[0]);
                String l_where = l_row[0] + " " + l_reader;
                assertEquals(l_where, l_row[1], l_p.getType());
                if (((String) l_row[2]).startsWith("["))
                {
                    StringBuilder l_joined = new StringBuilder();
                    for (Value l_v : l_p.getValues())
                    {
                        assertEquals(l_where, l_row[1], l_v.getType());
                        // The separator goes only before the second and later values, so values 1
                        // and 2 become "1, 2".
                        l_joined.append(l_joined.length() == 0 ? "" : ", ").append(l_v.getString());
                    }
                    assertEquals(l_row[2], "[" + l_joined + "]");
                }
                else
                {
                    assertEquals(l_row[2], l_p.getString());
                }
            }
            // The definition itself must report multiple, not only the property's values.
            assertTrue(((Node) l_reader.getItem(l_path)).getProperty("t:vcLongs").getDefinition().isMultiple());
        }
    }

    @Test
    public void convertsBetweenTypesOnRead() throws Exception
    {
        String l_path = typedFile(spi("alice")).getPath();
        for (Session l_reader : readers())
        {
            Node l_n = (Node) l_reader.getItem(l_path);
            // t:vcDigits is stored as the text "42" and has to convert to both long and double.
            assertEquals(42L, l_n.getProperty("t:vcDigits").getLong());
            assertEquals(42d, l_n.getProperty("t:vcDigits").getDouble(), 0d);
            assertEquals(WHEN, l_n.getProperty("t:vcIso").getDate().getTimeInMillis());
            // The text "TRUE" in upper case still converts to boolean true.
            assertTrue(l_n.getProperty("t:vcUpper").getBoolean());
            // A long read as a date is taken as epoch milliseconds, so 42 gives a Calendar at 42
            // ms.
            assertEquals(42L, l_n.getProperty("t:vcLong").getDate().getTimeInMillis());
            // The double 2.5 read as a long must give 2.
            assertEquals(2L, l_n.getProperty("t:vcDouble").getLong());
            assertEquals(WHEN, l_n.getProperty("t:vcDate").getLong());
            // lengths: characters of the string form, bytes of a binary
            assertEquals(1L, l_n.getProperty("t:vcAccent").getLength());
            assertEquals(2L, l_n.getProperty("jcr:content/jcr:data").getLength());
            // Read as a string, the two stored bytes give back the one character.
            assertEquals("\u00e9", l_n.getProperty("jcr:content/jcr:data").getString());
        }
    }

    @Test
    public void refusesConversionsThatCannotBeMade() throws Exception
    {
        String l_path = typedFile(spi("alice")).getPath();
        for (Session l_reader : readers())
        {
            final Node l_n = (Node) l_reader.getItem(l_path);
            // The refused cases are text that is not a number or a date, boolean to long, long to
            // boolean, and a name property read as a date. getValue on a multi-valued property and
            // getValues on a single-valued one must also throw.
            refused(() -> l_n.getProperty("t:vcString").getLong());
            refused(() -> l_n.getProperty("t:vcString").getDate());
            refused(() -> l_n.getProperty("t:vcBool").getLong());
            refused(() -> l_n.getProperty("t:vcLong").getBoolean());
            refused(() -> l_n.getProperty("jcr:primaryType").getDate());
            refused(() -> l_n.getProperty("t:vcLongs").getValue());
            refused(() -> l_n.getProperty("t:vcLong").getValues());
            final ValueFactory l_vf = l_reader.getValueFactory();
            // The value factory must refuse text that cannot be parsed into the requested type.
            refused(() -> l_vf.createValue("soon", PropertyType.DATE));
            refused(() -> l_vf.createValue("4 2", PropertyType.LONG));
        }
        // 1e30 lies outside the long range, so converting it to long has to throw.
        refused(() -> spi("bob").getValueFactory().createValue(1e30d).getLong());
    }

    @Test
    public void textIsStoredInTheDatatypeOfAnExistingStorageDefinition() throws Exception
    {
        // typedFile runs first, so t:vcLong, t:vcDouble and t:vcDate already exist with typed
        // definitions. Text set on another file under those names is then stored in the defined
        // type and can be read back as that type.
        Session l_s = spi("alice");
        Node l_other = file(typedFile(l_s).getParent(), "other.txt", "o");
        l_other.setProperty("t:vcLong", "12");
        l_other.setProperty("t:vcDouble", "0.25");
        l_other.setProperty("t:vcDate", "2001-01-01T00:00:00.000Z");
        l_s.save();
        Node l_read = (Node) spi("bob").getItem(l_other.getPath());
        assertEquals(PropertyType.LONG, l_read.getProperty("t:vcLong").getType());
        assertEquals(12L, l_read.getProperty("t:vcLong").getLong());
        assertEquals(0.25d, l_read.getProperty("t:vcDouble").getDouble(), 0d);
        // Expected milliseconds of the ISO text set on t:vcDate above.
        assertEquals(978307200000L, l_read.getProperty("t:vcDate").getDate().getTimeInMillis());
        // "twelve" cannot become a long; the test expects the failure at save, not at setProperty.
        file(l_other.getParent(), "third.txt", "3").setProperty("t:vcLong", "twelve");
        assertThrows(ValueFormatException.class, l_s::save);
    }

    @Test
    public void binaryAboveTheInMemoryLimitRoundTrips() throws Exception
    {
        Session l_s = spi("alice");
        StringBuilder l_text = new StringBuilder();
        // Builds one hundred thousand lower-case ASCII letters cycling by i*7 mod 26 (a, h, o,
        // ...), so the byte length equals the character count checked below.
        for (int i = 0; i < 100000; i++)
        {
            l_text.append((char) ('a' + i * 7 % 26));
        }
        Node l_file = file(folder(l_s), "big.txt", l_text.toString());
        l_s.save();
        for (Session l_reader : readers())
        {
            Property l_data = (Property) l_reader.getItem(l_file.getPath() + "/jcr:content/jcr:data");
            assertEquals(l_text.length(), l_data.getLength());
            assertEquals(l_text.toString(), ContentTest.read(l_data.getStream()));
        }
    }

    @Test
    public void multiValuedDecimalHasAMultiValuedDefinition() throws Exception
    {
        String l_path = typedFile(spi("alice")).getPath();
        for (Session l_reader : readers())
        {
            // Checks the definition of the multi-valued double property, not only its values.
            assertTrue(((Node) l_reader.getItem(l_path)).getProperty("t:vcDoubles").getDefinition().isMultiple());
        }
    }

    @Test
    public void changingAReturnedDateLeavesTheValueAlone() throws Exception
    {
        Property l_date = (Property) spi("bob").getItem(typedFile(spi("alice")).getPath() + "/t:vcDate");
        // Changes the Calendar the property returned; the next getDate and getString must still
        // give WHEN and WHEN_ISO.
        l_date.getDate().add(Calendar.YEAR, 1);
        assertEquals(WHEN, l_date.getDate().getTimeInMillis());
        assertEquals(WHEN_ISO, l_date.getString());
    }

    @Test
    public void rawValuesTakeTheTypeTheInfoIsBuiltWith() throws Exception
    {
        // The jcr:mixinTypes definition only serves as a carrier here; each value must take the
        // PropType given to getInstance. The cases are BOOLEAN from text, NAME from text, and
        // UNDEFINED with a Calendar, which yields a date at WHEN.
        QPropertyDefinition l_def = QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES;
        XyNodeInfo l_root = ((XyNode) direct("bob").getRootNode()).getXyNodeInfo();
        Calendar l_when = Calendar.getInstance();
        l_when.setTimeInMillis(WHEN);
        QValue l_bool = PropertyInfoImpl.getInstance(l_def.getName(), l_def, l_root, PropType.BOOLEAN, true, new String[] { "true" }).getValues()[0];
        assertEquals(PropertyType.BOOLEAN, l_bool.getType());
        assertEquals(NameConstants.MIX_VERSIONABLE, PropertyInfoImpl.getInstance(l_def.getName(), l_def, l_root, PropType.NAME, true,
            new String[] { NameConstants.MIX_VERSIONABLE.toString() }).getValues()[0].getName());
        assertEquals(WHEN, PropertyInfoImpl.getInstance(l_def.getName(), l_def, l_root, PropType.UNDEFINED, false, l_when)
            .getValues()[0].getCalendar().getTimeInMillis());
    }

    /** A saved file with typed properties and the content "\u00e9". */
    private Node typedFile(Session p_s) throws Exception
    {
        ContentTest.registerTestNamespace(p_s);
        ValueFactory l_vf = p_s.getValueFactory();
        Calendar l_when = Calendar.getInstance();
        l_when.setTimeInMillis(WHEN);
        Node l_file = file(folder(p_s), "typed.txt", "");
        l_file.getNode("jcr:content").setProperty("jcr:data", new ByteArrayInputStream("\u00e9".getBytes("UTF-8")));
        String[][] l_texts = { { "t:vcString", "abc" }, { "t:vcDigits", "42" }, { "t:vcIso", WHEN_ISO },
            { "t:vcUpper", "TRUE" }, { "t:vcAccent", "\u00e9" } };
        for (String[] l_text : l_texts)
        {
            l_file.setProperty(l_text[0], l_text[1]);
        }
        l_file.setProperty("t:vcLong", 42L);
        l_file.setProperty("t:vcDouble", 2.5d);
        l_file.setProperty("t:vcBool", true);
        l_file.setProperty("t:vcDate", l_when);
        l_file.setProperty("t:vcLongs", new Value[] { l_vf.createValue(1L), l_vf.createValue(2L) });
        l_file.setProperty("t:vcDoubles", new Value[] { l_vf.createValue(0.5d), l_vf.createValue(2.5d) });
        l_file.setProperty("t:vcBools", new Value[] { l_vf.createValue(true), l_vf.createValue(false) });
        l_file.setProperty("t:vcDates", new Value[] { l_vf.createValue(l_when) });
        l_file.setProperty("t:vcStrings", new String[] { "x", "y" });
        l_file.setProperty("t:vcNone", new String[0]);
        p_s.save();
        return l_file;
    }

    /**
     * One session from spi and one from direct for the same user, so each check runs on both.
     */
    private Session[] readers() throws RepositoryException
    {
        return new Session[] { spi("bob"), direct("bob") };
    }

    /**
     * Passes only if the conversion throws ValueFormatException or a subclass of it.
     */
    private static void refused(ThrowingRunnable p_conversion)
    {
        assertThrows(ValueFormatException.class, p_conversion);
    }
}
