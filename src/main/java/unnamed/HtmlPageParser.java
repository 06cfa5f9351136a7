/*
 * Builds a screen of UI components, forms, menu commands and key bindings for the Browser from a
 * markup page that is first read fully into memory. parse buffers the bytes and runs
 * parseDocument, which pulls tokens from a MarkupReader and passes each start and end tag to
 * handleTag and its helper handlers. A container tag pushes a fresh child Vector and its attribute
 * map onto two parallel stacks. On its end tag the handler pops both, builds a component or an
 * Object[] record from the children and hands it to the enclosing container through addChild.
 * Closing a body or tab body moves the children onto the screen and calls attachCommands; callers
 * then read the public fields and call release.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;

public final class HtmlPageParser {
   private Browser browser;
   private MarkupReader reader;
   /**
    * Raw chart bytes passed to parse; only the fs and kline tags read them, each handing them to
    * its own chart model.
    */
   private byte[] chartData;
   /**
    * Every command record that has been given an LCDUI Command in slot 8, in the order it was
    * attached; exposed through getCommandList so a record can later be matched to its Command.
    */
   private Vector commandList;
   /**
    * Stays null until a body or tabbody tag opens, so br, fs and kline tags depend on appearing
    * inside one of those; br is skipped before then.
    */
   public ScreenCanvas screen;
   /**
    * Stack of child Vectors, one for each open container tag; addChild appends to the top one. It
    * must move in step with attrStack, so every pushContainer is paired with one popContainer and
    * one popAttributes.
    */
   private Vector containerStack;
   private Vector attrStack;
   /**
    * Attribute maps of the a tags still open; while it is non-empty, text becomes hyperlink
    * buttons built from the innermost link's href and onclick values.
    */
   private Vector linkStack;
   /**
    * Each closing cmd tag pushes a Vector of its visible command records here. The next
    * non-command end tag attaches the top Vector to the last component of the current container,
    * and attachCommands hands the bottom Vector to the screen.
    */
   private Vector commandStack;
   protected Vector forms;
   /**
    * Forms whose end tag has not been reached yet. Every Selectable added while any form is open
    * is appended to the params of each of them, and decryptValue uses the key of the innermost
    * one.
    */
   private Vector openForms;
   public String errorMessage;
   private InputStreamReader streamReader;
   private ByteArrayInputStream byteStream;
   private DataInputStream dataStream;
   private boolean running;
   public String cacheMode;
   public String redirectUrl;
   public String pageBase;
   public String cacheId;
   private String title;
   /**
    * Working map of key code to action, kept only between a key start tag and its end tag; it is
    * null at all other times.
    */
   private Hashtable keyActions;
   /**
    * Parallel vectors: the key at index i in keyNames is bound to the action at index i in
    * keyValues. Their order comes from Hashtable enumeration, not from the markup.
    */
   protected Vector keyNames;
   protected Vector keyValues;
   public boolean isPaged;
   public boolean hasStockScreen;
   public boolean hasKLineScreen;
   /**
    * Set by a session tag to the string "name=value"; a later session tag replaces it.
    */
   public String sessionCookie;
   /**
    * Created on the first param tag that has both a name and a value, so it stays null on pages
    * without one; a repeated name overwrites the earlier value.
    */
   public Hashtable params;
   /**
    * Command record built by a stockcode tag and held until attachCommands registers it on the
    * screen and clears it; a second stockcode tag replaces the first.
    */
   private Object[] pendingCommand;
   public String redirectTarget;

   /**
    * Starts with empty stacks and no screen; cacheMode starts as the string "true", the same
    * default the hs tag uses when its cache attribute is missing.
    */
   public HtmlPageParser() {
      this.browser = null;
      this.commandList = new Vector();
      this.screen = null;
      this.containerStack = new Vector();
      this.attrStack = new Vector();
      this.linkStack = new Vector();
      this.commandStack = new Vector();
      this.forms = new Vector();
      this.openForms = new Vector();
      this.errorMessage = null;
      this.streamReader = null;
      this.byteStream = null;
      this.dataStream = null;
      this.running = false;
      this.cacheMode = "true";
      this.redirectUrl = null;
      this.pageBase = null;
      this.cacheId = null;
      this.isPaged = false;
      this.hasStockScreen = false;
      this.hasKLineScreen = false;
      this.sessionCookie = null;
      this.params = null;
      this.pendingCommand = null;
      this.redirectTarget = null;
   }

   /**
    * Reads the whole input into memory, closes it and parses the bytes decoded with
    * Browser.encoding. A null stream returns with nothing changed. Any exception from reading or
    * parsing is printed and leaves a fixed message in errorMessage; whatever was built before the
    * failure stays in the fields.
    */
   public final void parse(InputStream in, Browser browser, int length, byte[] chartData) {
      if (in == null) {
         return;
      }
      System.gc();
      this.browser = browser;
      this.chartData = chartData;

      try {
         // The input stream is closed right after the read, before parsing starts, so it is not
         // held open while components are built.
         byte[] markup = TextUtil.readBytes(in, length);
         in.close();
         this.streamReader = null;
         this.byteStream = null;
         this.dataStream = null;
         System.gc();
         // A null result ends the call without setting errorMessage, so callers cannot tell it
         // apart from an empty page by that field alone.
         if (markup == null) {
            return;
         }

         // Closing the byte and data streams straight after wrapping them does not stop the
         // reader: closing a ByteArrayInputStream has no effect, and the data stream's close only
         // passes through to it.
         this.byteStream = new ByteArrayInputStream(markup);
         this.dataStream = new DataInputStream(this.byteStream);
         this.byteStream.close();
         this.byteStream = null;
         this.streamReader = new InputStreamReader(this.dataStream, Browser.encoding);
         this.dataStream.close();
         this.dataStream = null;
         this.reader = new MarkupReader(this.streamReader);
         this.parseDocument();
      } catch (Exception e) {
         System.out.println(e.toString());
         this.errorMessage = "解析出错";
      }
   }

   /**
    * Closes any streams and the reader still held, then drops the parsing stacks, key map and
    * chart bytes. screen, forms, commandList, keyNames, keyValues and the page fields are kept for
    * the caller to read. The stacks are not recreated, so this call belongs after the results have
    * been taken.
    */
   public final void release() {
      try {
         if (this.streamReader != null) {
            this.streamReader.close();
            this.streamReader = null;
         }

         if (this.byteStream != null) {
            this.byteStream.close();
            this.byteStream = null;
         }

         if (this.dataStream != null) {
            this.dataStream.close();
            this.dataStream = null;
         }

         if (this.reader != null) {
            this.reader.close();
            this.reader = null;
         }
      } catch (Exception e) {
         this.reader = null;
      }

      this.reader = null;
      this.containerStack = null;
      this.attrStack = null;
      this.openForms = null;
      this.linkStack = null;
      this.keyActions = null;
      this.chartData = null;
      System.gc();
   }

   /**
    * Main token loop: start and end tags go to handleTag and non-blank text becomes items. After
    * every end tag except cmd or command, a waiting command group is attached to the component
    * that is now last in the current container.
    */
   private void parseDocument() {
      this.running = true;

      // token types: 1 end of document, 2 start tag, 3 end tag, 4 text
      while (this.reader.nextToken() != XmlPullParser.END_DOCUMENT && this.running) {
         int tokenType;
         if ((tokenType = this.reader.tokenType()) == XmlPullParser.START_TAG) {
            this.handleTag(this.reader.tagName(), true);
         }

         if (tokenType == XmlPullParser.END_TAG) {
            String tagName = this.reader.tagName();
            this.handleTag(tagName, false);
            // Example: a cmd block followed by an empty edit tag. The edit's end tag finds the
            // TextEditor as the last child, so the commands go to that field. When the last child
            // is not a Component, the group is popped and dropped.
            if (!tagName.equals("command") && !tagName.equals("cmd")) {
               if (this.commandStack != null && this.commandStack.size() > 0) {
                  Object last;
                  if ((last = ((Vector) this.containerStack.lastElement()).lastElement()) != null && last instanceof Component) {
                     Component owner = (Component) last;
                     Vector commands = (Vector) this.commandStack.lastElement();
                     this.commandStack.removeElementAt(this.commandStack.size() - 1);
                     if (commands.size() > 0) {
                        for (int i = 0; i < commands.size(); ++i) {
                           Object[] cmd = (Object[]) commands.elementAt(i);
                           // A record with sub-commands adds only its sub-commands to the owner,
                           // never itself; a record without them adds its own Command. Each added
                           // Command is stored back in slot 8 and the record goes into
                           // commandList.
                           if (owner != null && cmd != null && cmd[0].equals("cmd")) {
                              Command command = new Command((String) cmd[4], Command.OK, 20);
                              if (cmd[2] != null && ((Vector) cmd[2]).size() > 0) {
                                 Vector subCommands;
                                 if ((subCommands = (Vector) cmd[2]).size() > 0) {
                                    for (int j = 0; j < subCommands.size(); ++j) {
                                       Command subCommand = new Command((String) ((Object[]) subCommands.elementAt(j))[4], Command.OK, 20);
                                       owner.addCommand(subCommand);
                                       this.commandList.addElement(subCommands.elementAt(j));
                                       ((Object[]) subCommands.elementAt(j))[8] = subCommand;
                                    }
                                 }
                              } else {
                                 owner.addCommand(command);
                                 this.commandList.addElement(cmd);
                                 cmd[8] = command;
                              }
                           }
                        }
                     }
                  } else {
                     this.commandStack.removeElementAt(this.commandStack.size() - 1);
                  }
               }
            }
         }

         String text;
         // Text is trimmed first, so whitespace between tags yields nothing. Inside a link the
         // whole text becomes one hyperlink button; otherwise it is split on newlines into one
         // TextItem per non-empty line, so "A\nB" gives two items.
         if (tokenType == XmlPullParser.TEXT && (text = this.reader.text().trim()) != null && text.length() > 0) {
            if (this.linkStack.size() > 0) {
               ParamMap link = (ParamMap) this.linkStack.lastElement();
               Component item;
               (item = new ButtonItem(text, null, Item.HYPERLINK, null)).setProperty("link", link.getValue("href", "hf"));
               item.setProperty("on_click", link.getValue("onclick", "oc"));
               item.eventSink = this.browser;
               this.addChild(item);
            } else {
               String[] lines = TextUtil.split("\n", text);

               for (int i = 0; i < lines.length; ++i) {
                  if (lines[i] != null && lines[i].length() > 0) {
                     this.addChild(new TextItem(null, lines[i]));
                  }
               }
            }
         }
      }

   }

   /**
    * Dispatches one tag by its long or short name; most tags read attributes as getAttribute(long
    * name, short name[, default]). Each branch returns when it is done, and unknown tags fall
    * through and are ignored.
    */
   private void handleTag(String tag, boolean open) {
      if (tag.equals("hs") || tag.equals("hsml")) {
         if (open) {
            // Attributes of the root hs tag are copied to public fields for the caller; a missing
            // cache attribute keeps "true".
            this.cacheMode = this.reader.getAttribute("cache", "c", "true");
            this.redirectUrl = this.reader.getAttribute("redirect", "r");
            this.pageBase = this.reader.getAttribute("pagebase", "pb");
            this.cacheId = this.reader.getAttribute("cacheid", "cid");
         }

         return;
      }

      if (tag.equals("tx") || tag.equals("text")) {
         if (open) {
            String id = this.reader.getAttribute("id", "id");
            boolean visible = this.reader.getAttribute("visible", "vb", true);

            try {
               // Takes the following token itself to read the tag's text, so that TEXT token is
               // used up here and never reaches the text branch of parseDocument. A failure of
               // nextToken is ignored.
               this.reader.nextToken();
            } catch (Exception e) {
            }

            String text;
            // Empty text returns without creating an item, so the id and visibility read above are
            // lost.
            if ((text = this.reader.text().trim()) == null || text.length() <= 0) {
               return;
            }

            // Inside an open link the text becomes a hyperlink button carrying the link's href and
            // onclick; otherwise it is a plain TextItem with the same id and visibility.
            Component item;
            if (this.linkStack.size() > 0) {
               ParamMap link = (ParamMap) this.linkStack.lastElement();
               (item = new ButtonItem(text, null, Item.HYPERLINK, null)).setProperty("link", link.getValue("href", "hf"));
               item.setVisible(visible);
               item.setProperty("on_click", link.getValue("onclick", "oc"));
               item.id = id;
               item.eventSink = this.browser;
               this.addChild(item);
               return;
            }

            (item = new TextItem(null, text)).setVisible(visible);
            item.id = id;
            this.addChild(item);
         }

         return;
      }

      if (tag.equals("hd") || tag.equals("head")) {
         if (open) {
            this.title = this.reader.getAttribute("title", "t");
         }

         return;
      }

      if (tag.equals("a")) {
         if (!open) {
            if (this.linkStack.size() > 0) {
               this.linkStack.removeElementAt(this.linkStack.size() - 1);
            }

            return;
         }

         // The attribute map is kept whole; text handling looks up href/hf and onclick/oc in it
         // later, and nested links use the innermost one.
         this.linkStack.addElement(this.reader.getAttributes());
         return;
      }

      if (tag.equals("cmd") || tag.equals("command")) {
         if (!open) {
            // popAttributes runs even though only the children are used, which keeps attrStack
            // aligned with containerStack.
            Vector children = this.popContainer();
            this.popAttributes().getValue("id", null);
            Vector visibleCommands = new Vector();

            // Only command records whose visible flag in slot 7 is true are kept. Text or other
            // children inside the cmd block are dropped.
            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Object[] && ((Object[]) child)[0].equals("cmd")
                     && ((Object[]) child)[7].equals(new Boolean(true))) {
                  visibleCommands.addElement(child);
               }
            }

            this.commandStack.addElement(visibleCommands);
            return;
         }

         // Opening a cmd tag only starts a container; the ci tags inside it add their records to
         // it.
         this.pushContainer(new Vector(), this.reader.getAttributes());
         return;
      }

      if (tag.equals("ci") || tag.equals("commanditem")) {
         this.handleCommandItem(open);
         return;
      }

      if (tag.equals("by") || tag.equals("body")) {
         this.handleBody(open);
         return;
      }

      if (tag.equals("bt") || tag.equals("button")) {
         if (open) {
            boolean visible = this.reader.getAttribute("visible", "vb", true);
            String id = this.reader.getAttribute("id", null);
            String caption = this.reader.getAttribute("caption", "cp");
            String onClick = this.reader.getAttribute("onclick", "oc");
            String onFocus = this.reader.getAttribute("onfocus", "of");
            String onLoseFocus = this.reader.getAttribute("onlosefocus", "lf");
            Component item;
            (item = new ButtonItem(caption, null, Item.BUTTON, null)).id = id;
            item.setVisible(visible);
            item.setProperty("on_click", onClick);
            item.eventSink = this.browser;
            item.setProperty("on_focus", onFocus);
            item.setProperty("on_lose_focus", onLoseFocus);
            this.addChild(item);
         }

         return;
      }

      if (tag.equals("ed") || tag.equals("edit")) {
         if (open) {
            String label = this.reader.getAttribute("label", "l");
            String name = this.reader.getAttribute("name", "n");
            String visible = this.reader.getAttribute("visible", "vb");
            // maxsize defaults to 20 characters when the attribute is missing.
            int maxSize = this.reader.getAttribute("maxsize", "ms", 20);
            String id = this.reader.getAttribute("id", "id");
            String value = this.reader.getAttribute("value", "v");
            String type = this.reader.getAttribute("type", "t");
            String onLoseFocus = this.reader.getAttribute("onlosefocus", "lf");
            String onFocus = this.reader.getAttribute("onfocus", "of");
            boolean encrypt = this.reader.getAttribute("encrypt", "e", false);
            boolean staticCrypt = this.reader.getAttribute("staticcrypt", null, false);
            String limit = this.reader.getAttribute("limit", "limit");
            String defMode = this.reader.getAttribute("defmode", "dm");
            boolean focusable = this.reader.getAttribute("focusable", null, true);
            // Input mode: defmode "123" gives NUMERIC, and every other value, or none, keeps the
            // URL constraint.
            int constraints = TextField.URL;
            String mode = "abc";
            if (defMode != null) {
               mode = defMode;
            }

            if (mode.equals("123")) {
               constraints = TextField.NUMERIC;
            } else if (mode.equals("abc") || mode.equals("Abc") || mode.equals("ABC")) {
               constraints = TextField.URL;
            }

            TextEditor field;
            (field = new TextEditor(label, null, maxSize, constraints)).setFocusable(focusable);
            // The encrypt flag is kept in changed and the staticcrypt flag in dirty, so the field
            // carries them after parsing.
            field.changed = encrypt;
            field.dirty = staticCrypt;
            // type "pwd" replaces the constraints chosen from defmode with PASSWORD.
            if (type != null && type.equals("pwd")) {
               field.setConstraints(TextField.PASSWORD);
            }

            field.limit = limit;
            field.id = id;
            field.name = name;
            if (visible != null && visible.equals("false")) {
               field.setVisible(false);
            }

            if (value != null) {
               // A "#system." value is replaced by the Browser setting named by the text after the
               // eight-character prefix, so "#system.user" looks up "user". A missing setting
               // gives an empty string.
               if (value.indexOf("#system.") >= 0) {
                  String key;
                  if ((key = value.substring(8)) != null) {
                     String setting;
                     if ((setting = Browser.getInstance().getSetting(key)) != null) {
                        value = setting;
                     } else {
                        value = "";
                     }
                  } else {
                     value = "";
                  }
               }

               // staticcrypt takes priority over encrypt and decrypts with fixed keys. encrypt
               // uses the innermost open form's key through decryptValue, so an encrypted edit
               // outside any form keeps its raw value.
               if (staticCrypt && value != null) {
                  value = decryptWith(value, "20090101", "20090102", "20090103");
               } else if (encrypt && value != null) {
                  value = this.decryptValue(value);
               }

               field.setValue(value);
               // The initial value is also kept in valueOnFocus, alongside the one set on the
               // field.
               field.valueOnFocus = value;
            }

            field.setProperty("on_focus", onFocus);
            field.setProperty("on_lose_focus", onLoseFocus);
            this.addChild(field);
         }

         return;
      }

      if (tag.equals("rb") || tag.equals("radiobox")) {
         if (open) {
            String caption = this.reader.getAttribute("caption", "cp");
            String value = this.reader.getAttribute("value", "v");
            boolean visible = this.reader.getAttribute("visible", "vb", true);
            String id = this.reader.getAttribute("id", null);
            boolean encrypt;
            // An encrypted value is decrypted with the innermost form's key before it is stored.
            // locked records the encrypt flag.
            if ((encrypt = this.reader.getAttribute("encrypt", "e", false)) && value != null) {
               value = this.decryptValue(value);
            }

            MarkableItem item;
            (item = new MarkableItem(caption, null, Choice.EXCLUSIVE)).locked = encrypt;
            item.id = id;
            item.setValue(value);
            item.setVisible(visible);
            this.addChild(item);
         }

         return;
      }

      if (tag.equals("ckb") || tag.equals("checkbox")) {
         if (open) {
            String caption = this.reader.getAttribute("caption", "cp");
            String value = this.reader.getAttribute("value", "v");
            boolean visible = this.reader.getAttribute("visible", "vb", true);
            String id = this.reader.getAttribute("id", null);
            boolean encrypt;
            if ((encrypt = this.reader.getAttribute("encrypt", "e", false)) && value != null) {
               value = this.decryptValue(value);
            }

            MarkableItem item;
            (item = new MarkableItem(caption, null, Choice.MULTIPLE)).locked = encrypt;
            item.id = id;
            item.setVisible(visible);
            item.setValue(value);
            this.addChild(item);
         }

         return;
      }

      if (tag.equals("cg") || tag.equals("choicegroup")) {
         this.handleChoiceGroup(open);
         return;
      }

      if (tag.equals("op") || tag.equals("option")) {
         if (open) {
            String caption = this.reader.getAttribute("caption", "cp");
            String value = this.reader.getAttribute("value", "v");
            String image = this.reader.getAttribute("img", null);
            // Option record: slot 0 "option", slot 1 value, slot 2 caption, slot 3 image. It is
            // read later by the combobox and gridmenu end tags.
            Object[] option;
            (option = new Object[4])[0] = "option";
            option[1] = value;
            option[2] = caption;
            option[3] = image;
            this.addChild(option);
         }

         return;
      }

      if (tag.equals("ta") || tag.equals("table")) {
         this.handleTable(open);
         return;
      }

      if (tag.equals("sta") || tag.equals("simpletable")) {
         this.handleSimpleTable(open);
         return;
      }

      if (tag.equals("td")) {
         if (!open) {
            // Turns the cell into a record: slot 2 class, slot 3 text, slot 4 onclick, slot 5
            // name, slot 6 column class. Slot 0 stays null, so th and tr keep cells by checking
            // instanceof Object[] and not by tag.
            Vector children = this.popContainer();
            ParamMap attrs;
            String name = (attrs = this.popAttributes()).getValue("name", "n");
            String styleClass = attrs.getValue("class", "cl");
            String onClick = attrs.getValue("onclick", "oc");
            String text = "";
            String columnClass = attrs.getValue("classcolum", "clm");
            Object first;
            // Only a leading TextItem gives the cell text, so <td>12.5</td> yields "12.5". An
            // empty cell, or one that starts with a link button, yields "".
            if (children != null && children.size() > 0 && (first = children.elementAt(0)) instanceof TextItem) {
               text = ((TextItem) first).getText();
            }

            Object[] cell;
            (cell = new Object[7])[2] = styleClass;
            cell[5] = name;
            cell[4] = onClick;
            cell[3] = text;
            cell[6] = columnClass;
            this.addChild(cell);
            return;
         }

         this.pushContainer(new Vector(), this.reader.getAttributes());
         return;
      }

      if (tag.equals("th")) {
         this.handleTableHeader(open);
         return;
      }

      if (tag.equals("tr")) {
         this.handleTableRow(open);
         return;
      }

      if (tag.equals("nbr") || tag.equals("nobr")) {
         this.handleNoBreak(open);
         return;
      }

      if (tag.equals("ul")) {
         this.handleList(open);
         return;
      }

      if (tag.equals("br")) {
         if (open) {
            // Vertical gap as wide as the screen; height defaults to 10 when the attribute is
            // missing.
            int height = this.reader.getAttribute("height", "h", 10);
            if (this.screen != null) {
               this.addChild(new Spacer(this.screen.getWidth(), height));
            }
         }

         return;
      }

      if (tag.equals("key")) {
         this.handleKeys(open);
         return;
      }

      if (tag.equals("hr")) {
         if (open) {
            int thickness = this.reader.getAttribute("thickness", "tk", 1);
            String id = this.reader.getAttribute("id", null);
            RectangleShape line;
            (line = new RectangleShape(500, thickness, 0)).id = id;
            this.addChild(line);
         }

         return;
      }

      if (tag.equals("cmb") || tag.equals("combobox")) {
         this.handleComboBox(open);
         return;
      }

      if (tag.equals("ty") || tag.equals("tabbody")) {
         this.handleTabBody(open);
         return;
      }

      if (tag.equals("pg") || tag.equals("page")) {
         if (!open) {
            Vector children = this.popContainer();
            ParamMap attrs;
            String id = (attrs = this.popAttributes()).getValue("id", "id");
            String caption = attrs.getValue("caption", "cp");
            String action = attrs.getValue("action", "a");
            // Page record: slot 0 "page", slot 1 id, slot 2 caption, slot 3 the page's child
            // items, slot 4 action. The tabbody end tag turns these into tabs.
            Object[] page;
            (page = new Object[5])[0] = "page";
            page[1] = id;
            page[2] = caption;
            page[3] = children;
            page[4] = action;
            this.addChild(page);
            return;
         }

         this.pushContainer(new Vector(), this.reader.getAttributes());
         return;
      }

      if (tag.equals("f") || tag.equals("form")) {
         if (!open) {
            // The end tag pops the innermost open form; the form itself stays in forms.
            if (this.openForms.size() > 0) {
               this.openForms.removeElementAt(this.openForms.size() - 1);
            }

            return;
         }

         String name = this.reader.getAttribute("name", "n");
         String action = this.reader.getAttribute("action", "a");
         String id = this.reader.getAttribute("id", null);
         String value = this.reader.getAttribute("value", "v");
         String method = this.reader.getAttribute("method", "md");
         String encryptCode = this.reader.getAttribute("encryptcode", "ec", "20081229");
         // Each form is added to both lists. Nested forms stay open together, so a control inside
         // two forms is registered with both.
         HttpRequest form = new HttpRequest(name, action, id, value, method, new Vector(), encryptCode);
         this.forms.addElement(form);
         this.openForms.addElement(form);
         return;
      }

      if (tag.equals("gm") || tag.equals("grilmenu") || tag.equals("gridmenu")) {
         this.handleGridMenu(open);
         return;
      }

      if (tag.equals("sv") || tag.equals("save")) {
         if (open) {
            String name = this.reader.getAttribute("name", "n");
            String value = this.reader.getAttribute("value", "v");
            String mode;
            // mode "file" passes false to setSetting, and every other mode, including a missing
            // one read as "all", passes true.
            if ((mode = this.reader.getAttribute("mode", "m")) == null) {
               mode = "all";
            }

            if (mode.equals("file")) {
               this.browser.setSetting(name, value, false);
               return;
            }

            this.browser.setSetting(name, value, true);
         }

         return;
      }

      if (tag.equals("fs")) {
         if (open) {
            this.reader.getAttribute("name", "n");
            this.reader.getAttribute("code", "c");
            String id = this.reader.getAttribute("id", "id");
            String type = this.reader.getAttribute("type", "t");
            String lastClosePrice = this.reader.getAttribute("lastcloseprice", "lcp");
            StockScreen chart;
            (chart = new StockScreen(this.screen.getWidth() - 3, this.screen.getContentHeight() - 5, new TimetableRecord())).id = id;
            // A missing or non-numeric type becomes "0" before it is cast to short for the record
            // parser.
            if (type == null || !TextUtil.isNumeric(type)) {
               type = "0";
            }

            byte[] data = null;
            if (this.chartData != null) {
               data = this.chartData;
            }

            // Parse failures are ignored, which leaves the chart added with an empty record.
            if (data != null) {
               try {
                  chart.getRecord().parse(data, (short) Integer.parseInt(type), lastClosePrice);
                  chart.getRecord().updateLabels();
               } catch (Exception e) {
               }
            }

            this.addChild(chart);
            this.hasStockScreen = true;
         }

         return;
      }

      if (tag.equals("kl") || tag.equals("kline")) {
         if (open) {
            this.reader.getAttribute("name", "n");
            this.reader.getAttribute("code", "c");
            String type;
            // Type defaults to "2", and any non-numeric value is also replaced by "2".
            if (!TextUtil.isNumeric(type = this.reader.getAttribute("type", "t", "2"))) {
               type = "2";
            }

            KLineScreen chart = new KLineScreen(this.screen.getWidth() - 3, this.screen.getContentHeight() - 5, new KLineDataSource());
            byte[] data = null;
            if (this.chartData != null) {
               data = this.chartData;
            }

            if (data != null) {
               try {
                  Integer.parseInt(type);
                  chart.dataSource.load(data);
                  // recalculate runs only when the loaded data has at least one entry.
                  if (chart.dataSource.count() > 0) {
                     chart.dataSource.recalculate();
                  }
               } catch (Exception e) {
               }
            }

            this.addChild(chart);
            this.hasKLineScreen = true;
         }

         return;
      }

      if (tag.equals("add")) {
         if (open) {
            // Each code present is added to the browser's current group, one as a stock and one as
            // a fund.
            String stock = this.reader.getAttribute("stock", null);
            String fund = this.reader.getAttribute("fund", null);
            if (stock != null) {
               this.browser.addCode(this.browser.currentGroup, stock, "stock");
            }

            if (fund != null) {
               this.browser.addCode(this.browser.currentGroup, fund, "fund");
            }
         }

         return;
      }

      if (tag.equals("sc") || tag.equals("stockcode")) {
         if (open) {
            String code = this.reader.getAttribute("code", "c");
            String addAction = this.reader.getAttribute("addaction", "a");
            String delAction = this.reader.getAttribute("delaction", "d");
            String stockType = this.reader.getAttribute("stocktype", "st", "stock");
            // Builds a single command whose action and captions depend on whether the code is
            // already in the current group: delaction with the delete captions if it is, addaction
            // with the add captions if not.
            boolean inList = this.browser.containsCode(this.browser.currentGroup, code, stockType);
            // The record has no sub-commands and no style, and is visible; attachCommands
            // registers it on the screen, since nothing in the markup attaches it to a component.
            Object[] command;
            (command = new Object[9])[0] = "cmd";
            command[3] = null;
            command[6] = new Boolean(false);
            command[7] = new Boolean(true);
            command[2] = new Vector(0);
            if (inList) {
               command[1] = delAction;
               command[4] = "删除自选";
               command[5] = "删";
            } else {
               command[1] = addAction;
               command[4] = "添加自选";
               command[5] = "添";
            }

            this.pendingCommand = command;
         }

         return;
      }

      if (tag.equals("se") || tag.equals("session")) {
         if (open) {
            String name = this.reader.getAttribute("name", "n");
            String value = this.reader.getAttribute("value", "v");
            // A missing name or value is written as "null" by StringBuffer.append, since it is not
            // checked here.
            this.sessionCookie = new StringBuffer().append(name).append("=").append(value).toString();
         }

         return;
      }

      if (tag.equals("param")) {
         if (open) {
            String name = this.reader.getAttribute("name", "n");
            String value = this.reader.getAttribute("value", "v");
            if (name != null && value != null) {
               if (this.params == null) {
                  this.params = new Hashtable();
               }

               this.params.put(name, value);
            }
         }

         return;
      }

      if (tag.equals("des")) {
         if (open) {
            // type "sn" saves the value as the sys-encrypt-sn setting and sets Browser.encryptSn;
            // type "dn", the default, sets only Browser.defaultEncryptSn. decryptValue reads both.
            String type = this.reader.getAttribute("type", "t", "dn");
            String value = this.reader.getAttribute("value", "v");
            if (type.equals("sn") && value != null) {
               this.browser.setSetting("sys-encrypt-sn", value, true);
               Browser.encryptSn = value;
               return;
            }

            if (type.equals("dn") && value != null) {
               Browser.defaultEncryptSn = value;
            }
         }

         return;
      }

      if (tag.equals("su") || tag.equals("saveuser")) {
         if (open) {
            String name = this.reader.getAttribute("name", "n");
            // Switches the browser's current group, which the add, stockcode and autodown tags
            // later in the page use.
            this.browser.setCurrentGroup(name);
         }

         return;
      }

      if (tag.equals("ad") || tag.equals("autodown")) {
         if (open) {
            String code = this.reader.getAttribute("code", "c");
            String type = this.reader.getAttribute("type", "t", "stock");
            // Hands the code list to setCodes for the current group, with the type defaulting to
            // "stock".
            this.browser.setCodes(this.browser.currentGroup, type, code);
         }

         return;
      }

      if (tag.equals("rf") || tag.equals("redirect")) {
         if (open) {
            this.redirectTarget = this.reader.getAttribute("url", null);
         }
      }

   }

   /**
    * The start tag merges bindings already collected with the new ones, then binds each
    * comma-separated key code to the action. The end tag flattens the map into keyNames and
    * keyValues.
    */
   private void handleKeys(boolean start) {
      if (start) {
         if (this.keyActions == null) {
            this.keyActions = new Hashtable();
         }

         if (this.keyNames != null && this.keyNames.size() > 0) {
            for (int i = 0; i < this.keyNames.size(); ++i) {
               this.keyActions.put(this.keyNames.elementAt(i), this.keyValues.elementAt(i));
            }
         }

         // keycode defaults to "all", so a key tag without it binds the literal key name "all".
         String keyCodes = this.reader.getAttribute("keycode", "kd", "all");
         String action;
         // A tag without an action adds nothing new but still passes through the merge.
         if ((action = this.reader.getAttribute("action", "a")) != null && action.length() > 0) {
            String[] codes = TextUtil.split(",", keyCodes);

            for (int i = 0; i < codes.length; ++i) {
               if (codes[i] != null && codes[i].trim().length() > 0) {
                  this.keyActions.put(codes[i], action);
               }
            }
         }

         return;
      }

      // The end tag copies the map into fresh parallel vectors and clears it, so a later key tag
      // starts from these vectors again.
      Enumeration keys = this.keyActions.keys();
      Vector names = new Vector();
      Vector values = new Vector();

      while (keys.hasMoreElements()) {
         Object key = keys.nextElement();
         names.addElement(key);
         values.addElement(this.keyActions.get(key));
      }

      this.keyNames = new Vector();
      this.keyValues = new Vector();

      for (int i = 0; i < names.size(); ++i) {
         this.keyNames.addElement(names.elementAt(i));
         this.keyValues.addElement(values.elementAt(i));
      }

      this.keyActions = null;
   }

   // binds the digit keys 0-9 to the given action, existing key bindings take precedence
   private void addQuickInputKeys(String mapping) {
      if (mapping == null) {
         return;
      }

      Hashtable bindings;
      (bindings = new Hashtable()).put("0", mapping);
      bindings.put("1", mapping);
      bindings.put("2", mapping);
      bindings.put("3", mapping);
      bindings.put("4", mapping);
      bindings.put("5", mapping);
      bindings.put("6", mapping);
      bindings.put("7", mapping);
      bindings.put("8", mapping);
      bindings.put("9", mapping);
      if (this.keyNames != null && this.keyNames.size() > 0) {
         for (int i = 0; i < this.keyNames.size(); ++i) {
            bindings.put(this.keyNames.elementAt(i), this.keyValues.elementAt(i));
         }
      }

      // The merged map is flattened into new vectors; the previous keyNames and keyValues are
      // replaced, not appended to.
      Enumeration keys = bindings.keys();
      Vector names = new Vector();
      Vector values = new Vector();

      while (keys.hasMoreElements()) {
         Object key = keys.nextElement();
         names.addElement(key);
         values.addElement(bindings.get(key));
      }

      this.keyNames = new Vector();
      this.keyValues = new Vector();

      for (int i = 0; i < names.size(); ++i) {
         this.keyNames.addElement(names.elementAt(i));
         this.keyValues.addElement(values.elementAt(i));
      }
   }

   /**
    * Creates an ITEM Command at priority 20 for the record and stores it in slot 8 before the
    * checks, so even skipped records carry one. Records that have neither an action nor
    * sub-commands, or whose visible flag is false, stop there.
    */
   private void registerCommand(ScreenCanvas screen, Command parent, Object[] cmd) {
      if (screen != null && cmd != null && cmd[0].equals("cmd")) {
         Command command = new Command((String) cmd[4], Command.ITEM, 20);
         cmd[8] = command;
         if (parent != null) {
            if ((cmd[1] == null || ((String) cmd[1]).length() <= 0) && (cmd[2] == null || ((Vector) cmd[2]).size() <= 0)) {
               return;
            }

            if (cmd[7].equals(new Boolean(false))) {
               return;
            }

            // Only leaf commands appear on the screen. A record with sub-commands goes into
            // commandList, but its children are what get added to the screen.
            if (cmd[2] == null || ((Vector) cmd[2]).size() <= 0) {
               screen.addCommand(command);
            }
         } else {
            if ((cmd[1] == null || ((String) cmd[1]).length() <= 0) && (cmd[2] == null || ((Vector) cmd[2]).size() <= 0)) {
               return;
            }

            if (cmd[7].equals(new Boolean(false))) {
               return;
            }

            if (cmd[2] == null || ((Vector) cmd[2]).size() <= 0) {
               screen.addCommand(command);
            }
         }

         this.commandList.addElement(cmd);

         // Sub-commands are registered recursively to any depth. Records built by ci and stockcode
         // tags always hold a Vector in slot 2, which this loop relies on.
         for (int i = 0; i < ((Vector) cmd[2]).size(); ++i) {
            this.registerCommand(screen, command, (Object[]) ((Vector) cmd[2]).elementAt(i));
         }

      }
   }

   private void pushContainer(Vector children, ParamMap attrs) {
      this.containerStack.addElement(children);
      this.attrStack.addElement(attrs);
   }

   /**
    * Items arriving while no container is open, such as content before body, are dropped. A
    * Selectable item is also added to the params of every open form, so it takes part in those
    * forms' requests.
    */
   private void addChild(Object item) {
      if (item != null && this.containerStack.size() > 0) {
         ((Vector) this.containerStack.lastElement()).addElement(item);
         if (item instanceof Selectable && this.openForms.size() > 0) {
            for (int i = 0; i < this.openForms.size(); ++i) {
               HttpRequest form = (HttpRequest) this.openForms.elementAt(i);
               Component child = (Component) item;
               if (form.params != null && child != null) {
                  form.params.addElement(child);
               }
            }
         }
      }

   }

   /**
    * Returns null when the stack is empty; otherwise removes and returns the top child Vector.
    */
   private Vector popContainer() {
      if (this.containerStack.size() > 0) {
         Vector children = (Vector) this.containerStack.lastElement();
         this.containerStack.removeElementAt(this.containerStack.size() - 1);
         return children;
      } else {
         return null;
      }
   }

   private ParamMap popAttributes() {
      if (this.attrStack.size() > 0) {
         ParamMap attrs = (ParamMap) this.attrStack.lastElement();
         this.attrStack.removeElementAt(this.attrStack.size() - 1);
         return attrs;
      } else {
         return null;
      }
   }

   /**
    * Opening the body builds the ItemScreen, wires the browser in as command, key and event
    * listener, and starts the body's container. Closing it moves the Component children onto the
    * screen in order, then attaches commands.
    */
   private void handleBody(boolean open) {
      if (open) {
         // With key="true", every digit key is bound to the action stored in the sys-quickinput
         // setting, unless that setting is missing.
         if (this.reader.getAttribute("key", "k", false)) {
            String mapping;
            if ((mapping = Browser.getInstance().getSetting("sys-quickinput")) != null) {
               this.addQuickInputKeys(mapping);
            }
         }

         this.screen = new ItemScreen("");
         this.screen.loadAction = this.reader.getAttribute("onload", "on");
         this.screen.unloadAction = this.reader.getAttribute("onunload", "un");
         this.screen.setCommandListener(this.browser);
         this.screen.keyListener = this.browser;
         this.screen.eventListener = this.browser;
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         this.popAttributes();
         // Only Component children are added; leftover records such as options or table rows at
         // body level are ignored.
         if (children != null && children.size() > 0 && this.screen instanceof ItemScreen) {
            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Component) {
                  ((ItemScreen) this.screen).addItem((Component) child, null);
               }
            }
         }

         this.attachCommands();
      }

   }

   /**
    * Registers the stockcode command first, then only the oldest waiting command group, and clears
    * the stack. It then puts a MenuCommandHandler in front of the screen's listener, so command
    * events reach the handler before the browser.
    */
   private void attachCommands() {
      if (this.pendingCommand != null) {
         this.registerCommand(this.screen, null, this.pendingCommand);
         this.pendingCommand = null;
      }

      if (this.commandStack.size() > 0) {
         Vector commands;
         if ((commands = (Vector) this.commandStack.elementAt(0)) != null && commands.size() > 0) {
            for (int i = 0; i < commands.size(); ++i) {
               this.registerCommand(this.screen, null, (Object[]) commands.elementAt(i));
            }
         }

         this.commandStack.removeAllElements();
      }

      MenuCommandHandler handler;
      (handler = new MenuCommandHandler(this)).listener = this.screen.getCommandListener();
      this.screen.setCommandListener(handler);
   }

   /**
    * A commanditem becomes a command record: slot 0 "cmd", slot 1 action, slot 2 sub-commands,
    * slot 3 class, slot 4 caption, slot 5 short caption, slot 6 touch flag, slot 7 visible flag,
    * slot 8 the Command once registered.
    */
   private void handleCommandItem(boolean start) {
      if (start) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs = this.popAttributes();
         attrs.getValue("id", "id");
         String styleClass = attrs.getValue("class", "cl");
         String caption = attrs.getValue("caption", "cp");
         String shortCaption = attrs.getValue("simple", "sp");
         String action = attrs.getValue("action", "a");
         boolean touch = TextUtil.parseBoolean(attrs.getValue("touch", "th"), false);
         TextUtil.parseBoolean(attrs.getValue("visible", "vb"), true);
         Object[] command;
         (command = new Object[9])[0] = "cmd";
         command[1] = action;
         command[3] = styleClass;
         command[4] = caption;
         command[5] = shortCaption;
         command[6] = new Boolean(touch);
         // The visible flag is always set to true here, so the filter in the cmd end tag keeps
         // every commanditem record.
         command[7] = new Boolean(true);
         command[8] = null;
         Vector subCommands = new Vector();

         // Nested commanditem records, and any other Object[] children, become sub-commands; text
         // and components inside are dropped.
         for (int i = 0; i < children.size(); ++i) {
            Object child;
            if ((child = children.elementAt(i)) instanceof Object[]) {
               subCommands.addElement(child);
            }
         }

         command[2] = subCommands;
         this.addChild(command);
      }

   }

   /**
    * Decrypts only inside an open form whose key is not null and only for a non-empty value. In
    * every other case the value is returned unchanged. The key comes from the innermost form, and
    * the two serials come from Browser.
    */
   private String decryptValue(String val) {
      if (this.openForms.size() > 0 && this.openForms.lastElement() != null && val != null && val.length() > 0) {
         String key;
         if ((key = ((HttpRequest) this.openForms.lastElement()).key) != null) {
            return decryptWith(val, Browser.encryptSn, Browser.defaultEncryptSn, key);
         }

         return val;
      } else {
         return val;
      }
   }

   /**
    * Any exception thrown by Cipher is ignored and the input comes back unchanged, so a value that
    * cannot be decrypted is shown as it was sent.
    */
   private static String decryptWith(String value, String serial, String defaultSerial, String key) {
      if (value != null && value.length() > 0) {
         String result = value;

         try {
            result = (new Cipher(serial, defaultSerial, key, value)).decrypt();
         } catch (Exception e) {
         }

         return result;
      } else {
         return value;
      }
   }

   /**
    * Builds a TableView from th and tr records. A table with no children is dropped. The header
    * texts become column titles, and the rows fill a TableModel cell by cell.
    */
   private void handleSimpleTable(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs = this.popAttributes();
         if (children.size() <= 0) {
            return;
         }

         String id = attrs.getValue("id", null);
         TableView table;
         (table = new TableView(null)).id = id;
         boolean hasHeader = false;
         if (children.elementAt(0) instanceof Object[] && ((Object[]) children.elementAt(0))[0].equals("th")) {
            Vector headerCells = (Vector) ((Object[]) children.elementAt(0))[2];
            String[] headers = new String[headerCells.size()];
            // aligns is left all zero, so simple tables never read alignment classes.
            int[] aligns = new int[headerCells.size()];

            for (int i = 0; i < headers.length; ++i) {
               headers[i] = (String) ((Object[]) headerCells.elementAt(i))[3];
            }

            table.setHeaders(headers);
            table.columnAlign = aligns;
            hasHeader = true;
         }

         int firstRow = 0;
         TableModel model;
         // With a header, the row count is the number of children after it and the column count
         // comes from the first data row. Example: a th and three tr children give 3 rows. Without
         // a header, the first row sets the column count.
         if (hasHeader) {
            int rowCount = 0;
            int columnCount = 0;
            if (children.size() > 1) {
               rowCount = children.size() - 1;
               columnCount = ((Vector) ((Object[]) children.elementAt(1))[3]).size();
            }

            model = new TableModel(columnCount, rowCount);
            firstRow = 1;
         } else {
            model = new TableModel(((Vector) ((Object[]) children.elementAt(0))[3]).size(), children.size());
         }

         table.setModel(model);
         int row = 0;

         for (int index = firstRow; index < children.size(); ++index) {
            Object[] entry;
            if ((entry = (Object[]) children.elementAt(index))[0].equals("tr")) {
               Vector cells = (Vector) entry[3];

               for (int column = 0; column < cells.size(); ++column) {
                  Object[] cell = (Object[]) cells.elementAt(column);
                  table.setCell(column, row, (String) cell[3]);
               }
            }

            // row advances for every child after the header, so a child that is not a tr record
            // leaves an empty row in the model.
            ++row;
         }

         // A table that reports exactly two rows gets fixed row weights.
         if (table.getRowCount() == 2) {
            table.setRowWeights(new int[]{36, 64}, true);
         }

         table.setSelectMode(0);
         this.addChild(table);
      }

   }

   /**
    * Builds a TableItem from th and tr records, with per-cell colors and click actions. Header
    * cells give titles, names and alignments. Each row's cells are copied into a String grid, and
    * onclick scripts are stored as properties keyed by position.
    */
   private void handleTable(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs = this.popAttributes();
         if (children.size() <= 0) {
            return;
         }

         String id = attrs.getValue("id", null);
         String tableClass = attrs.getValue("class", "cl");
         String onFocus = attrs.getValue("onfocus", "of");
         String onLoseFocus = attrs.getValue("onlosefocus", "lf");
         String upPage = attrs.getValue("uppage", "up");
         String downPage = attrs.getValue("downpage", "dw");
         TextUtil.parseBoolean(attrs.getValue("headlock", "hk"), false);
         Vector actions = new Vector();
         Vector actionRows = new Vector();
         Vector actionColumns = new Vector();
         String[] headers = null;
         String[] headerNames = null;
         String[] columnClasses = null;
         int[] aligns = null;
         boolean hasHeader = false;
         if (children.elementAt(0) instanceof Object[] && ((Object[]) children.elementAt(0))[0].equals("th")) {
            Vector headerCells = (Vector) ((Object[]) children.elementAt(0))[2];
            headers = new String[headerCells.size()];
            headerNames = new String[headerCells.size()];
            columnClasses = new String[headerCells.size()];
            aligns = new int[headerCells.size()];

            for (int i = 0; i < headers.length; ++i) {
               Object[] headerCell = (Object[]) headerCells.elementAt(i);
               headers[i] = (String) headerCell[3];
               headerNames[i] = (String) headerCell[5];
               String cellClass = (String) headerCell[2];
               String columnClass = (String) headerCell[6];
               columnClasses[i] = columnClass;
               // The column class takes priority over the cell's own class for alignment; a header
               // cell with neither stays at 0.
               if (columnClass != null) {
                  aligns[i] = parseAlign(columnClass);
               } else if (cellClass != null) {
                  aligns[i] = parseAlign(cellClass);
               }
            }

            boolean allEmpty = true;

            for (int i = 0; i < headers.length; ++i) {
               if (headers[i].length() > 0) {
                  allEmpty = false;
               }
            }

            // When every header text is empty, no header row is shown, but the names and
            // alignments still reach the model.
            if (allEmpty) {
               headers = null;
            }

            hasHeader = true;
         }

         String[][] cells;
         if (hasHeader) {
            if (children.size() > 1) {
               Vector cellList = (Vector) ((Object[]) children.elementAt(1))[3];
               cells = new String[children.size() - 1][cellList.size()];
            } else {
               cells = new String[0][headers == null ? 0 : headers.length];
            }
         } else {
            Vector cellList = (Vector) ((Object[]) children.elementAt(0))[3];
            cells = new String[children.size()][cellList.size()];
         }

         TableData model = new TableData(cells, null);
         if (hasHeader) {
            model.setLabels(headerNames);
            model.setAlignments(aligns);
         }

         for (int rowIndex = 0; rowIndex < cells.length; ++rowIndex) {
            Object[] row;
            if (hasHeader) {
               row = (Object[]) children.elementAt(rowIndex + 1);
            } else {
               row = (Object[]) children.elementAt(rowIndex);
            }

            Vector rowCells = (Vector) row[3];
            // A row-level onclick is recorded with column -1, meaning the whole row.
            if (row[2] != null) {
               actions.addElement(row[2]);
               actionRows.addElement(new Integer(rowIndex));
               actionColumns.addElement(new Integer(-1));
            }

            cells[rowIndex] = new String[rowCells.size()];

            for (int column = 0; column < cells[rowIndex].length; ++column) {
               Object[] cell;
               if ((cell = (Object[]) rowCells.elementAt(column))[4] != null) {
                  actions.addElement(cell[4]);
                  actionRows.addElement(new Integer(rowIndex));
                  actionColumns.addElement(new Integer(column));
               }

               // Color lookup goes from the cell class to the column class, then the row class,
               // then the table class, and stops at the first name colorForName knows. Example:
               // cell class "x" and row class "fcg" give the row's color.
               int color = -1;
               if (cell[2] != null) {
                  color = parseHexColor(colorForName((String) cell[2]));
               }

               if (color < 0 && columnClasses != null && columnClasses[column] != null) {
                  color = parseHexColor(colorForName(columnClasses[column]));
               }

               if (color < 0 && row[1] != null && ((String) row[1]).length() > 0) {
                  color = parseHexColor(colorForName((String) row[1]));
               }

               if (color < 0 && tableClass != null) {
                  color = parseHexColor(colorForName(tableClass));
               }

               if (color >= 0) {
                  model.setColor(column, rowIndex, color);
               }

               cells[rowIndex][column] = (String) cell[3];
            }
         }

         model.setValues(cells);
         TableItem item;
         (item = new TableItem(headers, model, Theme.dialogStyle)).setProperty("up_page", upPage);
         item.setProperty("down_page", downPage);
         item.clearPending();
         item.id = id;
         if (actions.size() > 0) {
            int[] rowIndexes = new int[actions.size()];
            int[] columnIndexes = new int[actions.size()];
            String[] scripts = new String[actions.size()];

            for (int i = 0; i < actions.size(); ++i) {
               rowIndexes[i] = ((Integer) actionRows.elementAt(i)).intValue();
               columnIndexes[i] = ((Integer) actionColumns.elementAt(i)).intValue();
               scripts[i] = (String) actions.elementAt(i);
               // Each action becomes a property named "table<row>,<column>": row 2, cell 0 gives
               // "table2,0", and a whole-row action on row 2 gives "table2,-1".
               item.setProperty(new StringBuffer().append("table").append(rowIndexes[i]).append(",").append(columnIndexes[i]).toString(), scripts[i]);
            }
         }

         item.setProperty("on_focus", onFocus);
         item.setProperty("on_lose_focus", onLoseFocus);
         item.eventSink = this.browser;
         this.addChild(item);
      }

   }

   /**
    * Header record: slot 0 "th", slot 1 class, slot 2 the td records inside it; any other children
    * are dropped.
    */
   private void handleTableHeader(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         String styleClass = this.popAttributes().getValue("class", "cl");
         Object[] header;
         (header = new Object[3])[0] = "th";
         header[1] = styleClass;
         header[2] = new Vector();
         if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Object[]) {
                  ((Vector) header[2]).addElement(child);
               }
            }
         }

         this.addChild(header);
      }

   }

   /**
    * Row record: slot 0 "tr", slot 1 class, slot 2 onclick, slot 3 the td records. The table
    * handlers read these slots.
    */
   private void handleTableRow(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs;
         String styleClass = (attrs = this.popAttributes()).getValue("class", "cl");
         String onClick = attrs.getValue("onclick", "oc");
         Object[] row;
         (row = new Object[4])[0] = "tr";
         row[1] = styleClass;
         row[2] = onClick;
         row[3] = new Vector();
         if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Object[]) {
                  ((Vector) row[3]).addElement(child);
               }
            }
         }

         this.addChild(row);
      }

   }

   /**
    * Null gives -1, which callers read as "no color". Longer strings are cut to their first six
    * characters and read as base 16, so "FFFF00AA" reads as 0xFFFF00. Callers pass only
    * colorForName results, which are six hex digits or null.
    */
   private static int parseHexColor(String value) {
      if (value == null) {
         return -1;
      } else {
         return Integer.parseInt(value.length() <= 6 ? value : value.substring(0, 6), 16);
      }
   }

   /**
    * Only the exact names alignright and aligncenter change the result; any other value, including
    * alignleft, gives Graphics.LEFT.
    */
   private static int parseAlign(String value) {
      int align = Graphics.LEFT;
      if (value == null) {
         return align;
      } else {
         String side = "";
         if (value.equals("alignleft")) {
            side = "left";
         } else if (value.equals("alignright")) {
            side = "right";
         } else if (value.equals("aligncenter")) {
            side = "center";
         }

         if (side.equals("right")) {
            align = Graphics.RIGHT;
         } else if (side.equals("center")) {
            align = Graphics.HCENTER;
         }

         return align;
      }
   }

   /**
    * Maps a style class name to a six-digit hex color string. Unknown names return null, so the
    * color lookup in handleTable moves on to the next class; callers check for null before
    * calling.
    */
   private static String colorForName(String name) {
      if (name.equals("fcr")) {
         return "FF5252";
      }
      if (name.equals("fcw")) {
         return "FFFFFF";
      }
      if (name.equals("fcg")) {
         return "52FF52";
      }
      if (name.equals("fcy")) {
         return "FFFF52";
      }
      if (name.equals("fcsg")) {
         return "52FFFF";
      }
      if (name.equals("fcy1")) {
         return "FFFFFF";
      }
      if (name.equals("table1")) {
         return "FFFF00";
      }
      if (name.equals("table2")) {
         return "FFFFFF";
      }
      if (name.equals("table")) {
         return "FFFFFF";
      }
      return null;
   }

   private void handleChoiceGroup(boolean start) {
      if (start) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs = this.popAttributes();
         String caption = attrs.getValue("caption", "cp");
         String name = attrs.getValue("name", "n");
         String value = attrs.getValue("value", "v");
         String visible = attrs.getValue("visible", "vb");
         String id = attrs.getValue("id", null);
         String mode = attrs.getValue("mode", "m");
         String onChange = attrs.getValue("onchange", "ch");
         String onFocus = attrs.getValue("onfocus", "of");
         String onLoseFocus = attrs.getValue("onlosefocus", "lf");
         boolean encrypt = TextUtil.parseBoolean(attrs.getValue("encrypt", "e"), false);
         // "#system." captions come from Browser settings and "#memory." captions from
         // browser.getValue, using the text after the eight-character prefix. A missing entry
         // clears the caption to null.
         if (caption != null) {
            if (caption.indexOf("#system.") >= 0) {
               String key;
               if ((key = caption.substring(8)) != null) {
                  String setting;
                  if ((setting = Browser.getInstance().getSetting(key)) != null) {
                     caption = setting;
                  } else {
                     caption = null;
                  }
               } else {
                  caption = null;
               }
            } else if (caption.indexOf("#memory.") >= 0) {
               String key;
               if ((key = caption.substring(8)) != null) {
                  String stored;
                  if ((stored = this.browser.getValue(key)) != null) {
                     caption = stored;
                  } else {
                     caption = null;
                  }
               } else {
                  caption = null;
               }
            }
         }

         ChoiceGroup group;
         // Only mode "multiple" gives MULTIPLE; anything else, or no mode, gives EXCLUSIVE.
         if (mode != null && mode.equals("multiple")) {
            group = new ChoiceGroup(caption, Choice.MULTIPLE, null, null, false);
         } else {
            group = new ChoiceGroup(caption, Choice.EXCLUSIVE, null, null, false);
         }

         group.checked = encrypt;

         // Only MarkableItem children, from radiobox and checkbox tags, become entries; everything
         // else inside the group is ignored.
         for (int i = 0; i < children.size(); ++i) {
            Object child;
            if ((child = children.elementAt(i)) instanceof MarkableItem) {
               group.append((MarkableItem) child);
            }
         }

         group.id = id;
         group.name = name;
         // The preselected value goes through the same "#system." lookup as edit values, with a
         // missing setting giving "". It is then decrypted when encrypt is set, before
         // setSelectedValues.
         if (value != null) {
            if (value.indexOf("#system.") >= 0) {
               String key;
               if ((key = value.substring(8)) != null) {
                  String setting;
                  if ((setting = Browser.getInstance().getSetting(key)) != null) {
                     value = setting;
                  } else {
                     value = "";
                  }
               } else {
                  value = "";
               }
            }

            if (encrypt && value != null) {
               value = this.decryptValue(value);
            }

            group.setSelectedValues(value);
         }

         if (visible != null && visible.equals("false")) {
            group.setVisible(false);
         }

         group.onChange = onChange;
         group.setProperty("on_focus", onFocus);
         group.setProperty("on_lose_focus", onLoseFocus);
         group.setSelectionListener(this.browser);
         this.addChild(group);
      }

   }

   /**
    * Opening builds a TabbedScreen and makes it the current screen, so charts and spacers inside
    * it size against it. Closing turns page records into tabs, adds each page's items to its tab
    * and attaches commands.
    */
   private void handleTabBody(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
         if (this.reader.getAttribute("key", "k", false)) {
            String mapping;
            if ((mapping = Browser.getInstance().getSetting("sys-quickinput")) != null) {
               this.addQuickInputKeys(mapping);
            }
         }

         String onLoad = this.reader.getAttribute("onload", "on");
         String onUnload = this.reader.getAttribute("onunload", "un");
         ScreenCanvas tabs;
         (tabs = new TabbedScreen(null, null)).loadAction = onLoad;
         tabs.unloadAction = onUnload;
         tabs.setCommandListener(this.browser);
         tabs.keyListener = this.browser;
         tabs.eventListener = this.browser;
         this.screen = tabs;
      } else {
         Vector children = this.popContainer();
         ParamMap attrs;
         String selectedId = (attrs = this.popAttributes()).getValue("selectedpageid", "sg");
         String turnPage = attrs.getValue("turnpage", null);
         boolean keyNavigation = true;
         // turnpage="false" turns off key navigation between tabs; any other value leaves it on.
         if (turnPage != null && turnPage.equals("false")) {
            keyNavigation = false;
         }

         // If a nested body replaced the screen in the meantime, no tabs are built and no commands
         // are attached.
         if (!(this.screen instanceof TabbedScreen)) {
            return;
         }

         Vector captions = new Vector();

         for (int i = 0; i < children.size(); ++i) {
            if (((Object[]) children.elementAt(i))[0].equals("page")) {
               captions.addElement(((Object[]) children.elementAt(i))[2]);
            }
         }

         String[] tabNames = new String[captions.size()];

         for (int i = 0; i < captions.size(); ++i) {
            tabNames[i] = (String) captions.elementAt(i);
         }

         ((TabbedScreen) this.screen).setTabs(tabNames, null);
         String[] pageActions = new String[children.size()];

         // The tab matching selectedpageid is selected. Each page's action is stored by its child
         // index, and its items are added to the tab at that index.
         for (int i = 0; i < children.size(); ++i) {
            if (((Object[]) children.elementAt(i))[0].equals("page")) {
               Vector items = (Vector) ((Object[]) children.elementAt(i))[3];
               if (selectedId != null && selectedId.equals(((Object[]) children.elementAt(i))[1])) {
                  ((TabbedScreen) this.screen).selectPage(i, true);
               }

               pageActions[i] = (String) ((Object[]) children.elementAt(i))[4];
               if (items != null && items.size() > 0) {
                  for (int j = 0; j < items.size(); ++j) {
                     ((TabbedScreen) this.screen).addItemAt(i, (Component) items.elementAt(j));
                  }
               }
            }
         }

         ((TabbedScreen) this.screen).pageActions = pageActions;
         ((TabbedScreen) this.screen).listener = this.browser;
         ((TabbedScreen) this.screen).setKeyNavigationEnabled(keyNavigation);
         this.attachCommands();
      }

   }

   /**
    * Builds an OptionPicker from option records, with a fixed prompt string. The value attribute,
    * after "#system." lookup and optional decryption, picks the initial selection.
    */
   private void handleComboBox(boolean start) {
      if (start) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs = this.popAttributes();
         String name = attrs.getValue("name", "n");
         String id = attrs.getValue("id", null);
         String caption = attrs.getValue("caption", "cp");
         String onChange = attrs.getValue("onchange", "ch");
         String value = attrs.getValue("value", "v");
         String onFocus = attrs.getValue("onfocus", "of");
         String onLoseFocus = attrs.getValue("onlosefocus", "lf");
         boolean encrypt = TextUtil.parseBoolean(attrs.getValue("encrypt", "e"), false);
         if (value != null && value.indexOf("#system.") >= 0) {
            String key;
            if ((key = value.substring(8)) != null) {
               String setting;
               if ((setting = Browser.getInstance().getSetting(key)) != null) {
                  value = setting;
               } else {
                  value = "";
               }
            } else {
               value = "";
            }
         }

         if (encrypt && value != null) {
            value = this.decryptValue(value);
         }

         OptionPicker picker;
         (picker = new OptionPicker(caption, "请选择", null, null, null)).modified = encrypt;
         picker.id = id;
         picker.name = name;
         // Every child gets a slot, and children that are not option records get empty strings, so
         // both arrays stay the same length as the children.
         if (children != null && children.size() > 0) {
            String[] captions = new String[children.size()];
            String[] values = new String[children.size()];

            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Object[] && ((Object[]) child)[0].equals("option")) {
                  captions[i] = (String) ((Object[]) child)[2];
                  values[i] = (String) ((Object[]) child)[1];
               } else {
                  captions[i] = "";
                  values[i] = "";
               }
            }

            picker.setOptions(captions, values);
         }

         if (value != null) {
            picker.selectValue(value);
         }

         picker.setProperty("on_change", onChange);
         picker.setProperty("on_focus", onFocus);
         picker.setProperty("on_lose_focus", onLoseFocus);
         picker.setSelectionListener(this.browser);
         this.addChild(picker);
      }

   }

   /**
    * Collects text, button and label children into one ItemGroup; other children are dropped.
    * keytag="true" sets the group's vertical flag.
    */
   private void handleNoBreak(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         String keyTag = this.popAttributes().getValue("keytag", null);
         ItemGroup group = new ItemGroup();
         if (keyTag != null && keyTag.equals("true")) {
            group.vertical = true;
         }

         for (int i = 0; i < children.size(); ++i) {
            Object child;
            if ((child = children.elementAt(i)) instanceof TextItem || child instanceof ButtonItem || child instanceof LabelItem) {
               group.addChild((Component) child);
            }
         }

         this.addChild(group);
      }

   }

   /**
    * Numbers each TextItem child and adds it straight to the parent, with no wrapper. The number
    * is i + 1 + offset with offset = startnumber - 1, so startnumber 5 gives "5." then "6.".
    * Non-text children are dropped but still count in i.
    */
   private void handleList(boolean open) {
      if (open) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         String startNumber = this.popAttributes().getValue("startnumber", "sn");
         int offset = 0;
         if (startNumber != null && TextUtil.isNumeric(startNumber)) {
            offset = Integer.parseInt(startNumber) - 1;
         }

         for (int i = 0; i < children.size(); ++i) {
            Object child;
            if ((child = children.elementAt(i)) instanceof TextItem) {
               if (offset != 0) {
                  ((TextItem) child).changeText(new StringBuffer().append(i + 1 + offset).append(".").append(((TextItem) child).getText()).toString());
               } else {
                  ((TextItem) child).changeText(new StringBuffer().append(i + 1).append(".").append(((TextItem) child).getText()).toString());
               }

               this.addChild(child);
            }
         }

      }
   }

   /**
    * Builds an OptionList from option records. Values and captions are gathered separately,
    * skipping nulls, so the two arrays may differ in length. Images only decide whether anything
    * was found. With no usable option, nothing is added.
    */
   private void handleGridMenu(boolean start) {
      if (start) {
         this.pushContainer(new Vector(), this.reader.getAttributes());
      } else {
         Vector children = this.popContainer();
         ParamMap attrs;
         String id = (attrs = this.popAttributes()).getValue("id", null);
         String defaultSelection = attrs.getValue("defsel", "ds");
         int selected = 0;
         if (defaultSelection != null && TextUtil.isNumeric(defaultSelection)) {
            selected = Integer.parseInt(defaultSelection);
         }

         String[] options = null;
         String[] captions = null;
         if (children != null && children.size() > 0) {
            Vector images = new Vector();
            Vector values = new Vector();
            Vector captionList = new Vector();

            for (int i = 0; i < children.size(); ++i) {
               Object child;
               if ((child = children.elementAt(i)) instanceof Object[] && ((Object[]) child)[0].equals("option")) {
                  if (((Object[]) child)[3] != null) {
                     images.addElement(((Object[]) child)[3]);
                  }

                  if (((Object[]) child)[1] != null) {
                     values.addElement(((Object[]) child)[1]);
                  }

                  if (((Object[]) child)[2] != null) {
                     captionList.addElement(((Object[]) child)[2]);
                  }
               }
            }

            if (images.size() <= 0 && captionList.size() <= 0 && values.size() <= 0) {
               return;
            }

            if (values.size() > 0) {
               options = new String[values.size()];

               for (int i = 0; i < options.length; ++i) {
                  options[i] = (String) values.elementAt(i);
               }
            }

            if (captionList.size() > 0) {
               captions = new String[captionList.size()];

               for (int i = 0; i < captions.length; ++i) {
                  captions[i] = (String) captionList.elementAt(i);
               }
            }

            OptionList menu;
            (menu = new OptionList(captions, Theme.defaultStyle)).id = id;
            // A defsel outside 0 to children.size()-1 falls back to 0; the bound counts all
            // children, not just the captions.
            if (selected < 0 || selected >= children.size()) {
               selected = 0;
            }

            menu.setSelectedIndex(selected);
            menu.options = options;
            menu.eventSink = this.browser;
            this.addChild(menu);
         }
      }

   }

   /**
    * Static accessors that let other classes in the package read the private command list and
    * browser of a parser.
    */
   static Vector getCommandList(HtmlPageParser parser) {
      return parser.commandList;
   }

   static Browser getBrowser(HtmlPageParser parser) {
      return parser.browser;
   }
}
