/*
 * Pulls tokens from the Reader through one KXmlParser and keeps the current token's type, tag name
 * and text in fields, so a caller calls nextToken and then reads tokenType, tagName, text or the
 * attribute getters for that same token. Once the parser is null, after a failed setup, a parse
 * error or close, every later call sees end of document, null attributes and an empty attribute
 * list.
 */
package unnamed;

import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads hsml markup token by token for HtmlPageParser; kXML2 in relaxed mode does the tokenizing.
 * Token types are XmlPullParser's: 1 end of document, 2 start tag, 3 end tag, 4 text.
 * A parse error ends the document.
 */
public final class MarkupReader {
   private KXmlParser parser;
   private Reader input;
   private int type;
   private String name = "";
   private String text = "";

   public MarkupReader(Reader input) {
      this.input = input;
      try {
         this.parser = new KXmlParser();
         this.parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
         this.parser.setInput(input);
      } catch (Exception e) {
         this.parser = null;
      }
   }

   public final int nextToken() {
      // Reset first, so a token that ends early keeps no name or text from the previous token.
      this.type = XmlPullParser.END_DOCUMENT;
      this.name = "";
      this.text = "";
      if (this.parser == null) {
         return XmlPullParser.END_DOCUMENT;
      }

      try {
         this.type = this.parser.next();
      } catch (Exception e) {
         this.type = XmlPullParser.END_DOCUMENT;
         this.parser = null;
         return XmlPullParser.END_DOCUMENT;
      }

      if (this.type == XmlPullParser.TEXT) {
         this.text = this.parser.getText();
      } else if (this.parser.getName() != null) {
         this.name = this.parser.getName();
      }

      return this.type;
   }

   public final int tokenType() {
      return this.type;
   }

   public final String tagName() {
      return this.name;
   }

   public final String text() {
      return this.text;
   }

   public final String getAttribute(String name, String alias) {
      if (this.parser == null) {
         return null;
      }

      // Attributes are looked up without a namespace; alias is tried only when name is missing.
      String value = name == null ? null : this.parser.getAttributeValue(null, name);
      if (value == null && alias != null) {
         value = this.parser.getAttributeValue(null, alias);
      }

      return value;
   }

   public final String getAttribute(String name, String alias, String def) {
      String value = this.getAttribute(name, alias);
      return value == null ? def : value;
   }

   public final boolean getAttribute(String name, String alias, boolean def) {
      String value = this.getAttribute(name, alias);
      // Only "true" after trimming and lower-casing counts: " TRUE " gives true, "yes" gives
      // false.
      return value == null ? def : value.trim().toLowerCase().equals("true");
   }

   public final int getAttribute(String name, String alias, int def) {
      String value = this.getAttribute(name, alias);
      if (value == null) {
         return def;
      }

      try {
         // " 12 " gives 12; "12px" fails to parse and falls back to def.
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         return def;
      }
   }

   public final ParamMap getAttributes() {
      // XmlPullParser reports -1 attributes when the current event is not a start tag, so clamping
      // to 0 gives an empty array there. Names and values alternate, the name at 2i and the value
      // at 2i+1.
      int count = this.parser == null ? 0 : Math.max(this.parser.getAttributeCount(), 0);
      String[] pairs = new String[count * 2];

      for (int i = 0; i < count; ++i) {
         pairs[i * 2] = this.parser.getAttributeName(i);
         pairs[i * 2 + 1] = this.parser.getAttributeValue(i);
      }

      return new ParamMap(this.type, this.name, this.parser == null ? null : this.parser.getNamespace(), pairs);
   }

   public final void close() {
      this.parser = null;
      // Errors from closing the Reader are ignored, so input is still cleared afterwards.
      try {
         if (this.input != null) {
            this.input.close();
         }
      } catch (Exception e) {
      }

      this.input = null;
   }
}
