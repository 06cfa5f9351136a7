/*
 * Tests MarkupReader on markup read from a string, checking token order, end-of-document handling,
 * attribute lookup with defaults, and entity decoding. The token types seen are 2 for an opening
 * tag, 3 for a closing tag, 4 for text and 1 for the end of the document.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class MarkupReaderTest {
   private static MarkupReader reader(String markup) {
      return new MarkupReader(new StringReader(markup));
   }

   /** Nested and self-closing tags, end of document repeated. */
   @Test
   public void tokensInOrder() {
      MarkupReader r = reader("<hsml><body><br/><tx>a</tx></body></hsml>");
      // The self-closing br gives 2 and then 3 with the same name. After the document ends, type 1
      // repeats with an empty name.
      int[] types = {2, 2, 2, 3, 2, 4, 3, 3, 3, 1, 1};
      String[] names = {"hsml", "body", "br", "br", "tx", "", "tx", "body", "hsml", "", ""};
      for (int i = 0; i < types.length; ++i) {
         assertEquals(types[i], r.nextToken());
         assertEquals(types[i], r.tokenType());
         assertEquals(names[i], r.tagName());
         // Text is empty on every token except the text token at index 5.
         assertEquals(i == 5 ? "a" : "", r.text());
      }
   }

   /** A parse error (kXML2 throws on a bad character reference) ends the document. */
   @Test
   public void parseErrorEndsDocument() {
      MarkupReader r = reader("<a>&#xzz;</a>");
      assertEquals(2, r.nextToken());
      // The bad reference gives no text token: type 1 follows the opening tag at once.
      assertEquals(1, r.nextToken());
      assertEquals(1, r.nextToken());
      assertEquals("", r.tagName());
   }

   /** Attributes by name or alias, with the String/boolean/int defaults; getAttributes snapshots. */
   @Test
   public void attributes() {
      MarkupReader r = reader("<edit n=\"code\" name=\"c2\" vb=\"false\" ms=\"8\" h=\"x\"/>");
      r.nextToken();
      // With both the name and the alias present, the full name's value wins.
      assertEquals("c2", r.getAttribute("name", "n"));
      assertEquals("x", r.getAttribute("href", "h"));
      assertNull(r.getAttribute("id", null));
      assertEquals("dn", r.getAttribute("type", "t", "dn"));
      assertEquals("x", r.getAttribute("href", "h", "dn"));
      assertFalse(r.getAttribute("visible", "vb", true));
      assertTrue(r.getAttribute("focusable", null, true));
      assertEquals(8, r.getAttribute("maxsize", "ms", 20));
      // The value "c2" is not a number, so the int default is returned.
      assertEquals(20, r.getAttribute("name", "n", 20));
      assertEquals(10, r.getAttribute("height", null, 10));
      ParamMap attrs = r.getAttributes();
      // The map taken before this call keeps its values. A fresh getAttributes afterwards has
      // none.
      r.nextToken();
      assertEquals("code", attrs.getValue("n", null));
      assertNull(r.getAttributes().getValue("n", null));
   }

   /** Entities decoded, CJK and line breaks kept, a stray & in an action kept. */
   @Test
   public void textAndEntities() {
      // The bare & in the oc value is kept as written, not treated as an entity.
      MarkupReader r = reader("<a oc=\"fw(/a?x=1&y=2)\" t=\"&lt;&amp;&quot;\">涨&amp;跌 &#20013;\nx&gt;1</a>");
      r.nextToken();
      assertEquals("fw(/a?x=1&y=2)", r.getAttribute("onclick", "oc"));
      assertEquals("<&\"", r.getAttribute("t", null));
      assertEquals(4, r.nextToken());
      assertEquals("涨&跌 中\nx>1", r.text());
   }
}
