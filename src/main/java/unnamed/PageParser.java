/*
 * Turns one markup page into UI items and a canvas. parse reads the whole input into memory and
 * hands it to processTokens, which walks the token stream and sends every start and end tag to
 * handleTag; most tags have a long and a short name, such as "button" and "bt". Container tags
 * push a fresh child list and their attributes onto two parallel stacks at start, and at end pop
 * both and turn the children into one item or entry, which addItem appends to the enclosing list.
 * The body or tabbody tag creates the page canvas, and its end runs finishPage to attach menu
 * commands and wrap the command listener. Other tags act directly on the browser session, while
 * open forms collect the editable items added inside them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * parse fills page, the root-tag fields, params, redirectUrl and the form and key lists; release
 * then nulls the working stacks, so parse must not run again on the same object afterwards.
 */
public final class PageParser
{
	/**
	 * Browser passed to parse; created items send their events to it, and tags such as save,
	 * session and add call it directly.
	 */
	private HsmlBrowser session;
	private MarkupReader reader;
	/**
	 * Byte block passed to parse; it is loaded into the chart item of an "fs" or "kl" tag and
	 * cleared by release.
	 */
	private byte[] chartData;
	/**
	 * Canvas created by the body or tabbody start tag. It is null before that, so a "br" before it
	 * adds nothing, and an "fs" or "kl" tag needs it set because both read their size from it.
	 */
	public BaseCanvas page;
	/**
	 * Stack of open child lists, kept in step with attrStack; addItem appends to the last list
	 * here.
	 */
	private ObjectList containerStack;
	private ObjectList attrStack;
	/**
	 * Attribute sets of open "a" tags, innermost last; while any is open, text becomes a link item
	 * that uses the innermost href and onclick.
	 */
	private ObjectList linkStack;
	/**
	 * Each closing cmd or command element pushes its list of visible command entries here. The
	 * next closing element of any other kind pops the last list and attaches it to the item that
	 * element produced, and finishPage moves the earliest waiting list onto the page.
	 */
	private ObjectList commandStack;
	/**
	 * Every form opened, in document order; each FormField gathers the editable items added while
	 * it is open.
	 */
	protected ObjectList formList;
	/**
	 * Forms currently open, innermost last; a form end pops it, and encryptValue reads the
	 * innermost one's encrypt code.
	 */
	private ObjectList fieldStack;
	/**
	 * Set to a fixed message when parse catches an exception; items built before the failure stay
	 * where they are.
	 */
	public String errorMessage;
	private InputStreamReader charReader;
	private ByteArrayInputStream byteStream;
	private DataInputStream dataStream;
	/**
	 * The token loop keeps running while this is true; processTokens sets it at start.
	 */
	private boolean running;
	/**
	 * Root tag's cache attribute, "true" when absent; redirectFlag, pageBase, cacheId and
	 * onLoadScript come from the same tag and stay null when absent.
	 */
	public String cacheFlag;
	public String redirectFlag;
	public String pageBase;
	public String cacheId;
	public String onLoadScript;
	private String title;
	/**
	 * Maps key codes to actions from the start of a key tag to its end, then is flattened into
	 * keyCodes and keyActions, which are parallel lists: entry i of one pairs with entry i of the
	 * other.
	 */
	private Hashtable keyMap;
	protected ObjectList keyCodes;
	protected ObjectList keyActions;
	/**
	 * Command entries that were turned into Commands, on items or on the page; slot 8 of each
	 * entry holds its Command, so a fired Command can be matched back to its entry's action in
	 * slot 1.
	 */
	private ObjectList commandList;
	public boolean hasTable;
	/**
	 * Set when an "fs" tag or a "kl" tag, respectively, is parsed.
	 */
	public boolean hasFileSegment;
	public boolean hasKlineSegment;
	/**
	 * "name=value" from the last session tag, also passed to the browser.
	 */
	private String sessionValue;
	/**
	 * Created on the first param tag that has both a name and a value; a repeated name keeps the
	 * last value.
	 */
	public Hashtable params;
	/**
	 * Command entry from a stockcode tag; finishPage adds it to the page before any other page
	 * command, and a later stockcode tag replaces it.
	 */
	private Object[] pendingCommand;
	/**
	 * URL from the redirect tag's url attribute; only the full attribute name is read.
	 */
	public String redirectUrl;

	/**
	 * Starts with empty stacks and lists, no page and no streams, and with cacheFlag "true" as if
	 * the root tag had no cache attribute.
	 */
	public PageParser()
	{
		this.session = null;
		this.page = null;
		this.containerStack = new ObjectList();
		this.attrStack = new ObjectList();
		this.linkStack = new ObjectList();
		this.commandStack = new ObjectList();
		this.formList = new ObjectList();
		this.fieldStack = new ObjectList();
		this.errorMessage = null;
		this.charReader = null;
		this.byteStream = null;
		this.dataStream = null;
		this.running = false;
		this.cacheFlag = "true";
		this.redirectFlag = null;
		this.pageBase = null;
		this.cacheId = null;
		this.onLoadScript = null;
		this.commandList = new ObjectList();
		this.hasTable = false;
		this.hasFileSegment = false;
		this.hasKlineSegment = false;
		this.sessionValue = null;
		this.params = null;
		this.pendingCommand = null;
		this.redirectUrl = null;
	}

	/**
	 * Reads len bytes from the stream, closes it, decodes them with the browser's charset and runs
	 * the token loop. A null stream or a null byte block returns without setting errorMessage,
	 * while any exception in reading or parsing is caught here and recorded only in errorMessage.
	 * The data array is kept for chart tags met during the walk.
	 */
	public final void parse(InputStream in, HsmlBrowser browser, int len, byte[] data)
	{
		if (in == null)
		{
			return;
		}
		// Frees memory before the whole page is read into one byte array.
		System.gc();
		this.session = browser;
		this.chartData = data;
		try
		{
			byte[] bs = StringUtil.readBytes(in, len);
			in.close();
			// Drops streams left from an earlier call so they can be collected before new ones are
			// made.
			this.charReader = null;
			this.byteStream = null;
			this.dataStream = null;
			System.gc();
			if (bs == null)
			{
				return;
			}

			this.byteStream = new ByteArrayInputStream(bs);
			this.dataStream = new DataInputStream(this.byteStream);
			// Closing these in-memory streams does not end the data, because closing a
			// ByteArrayInputStream has no effect; the reader built on dataStream still decodes the
			// whole block, and the fields are nulled so only the reader holds it.
			this.byteStream.close();
			this.byteStream = null;

			this.charReader = new InputStreamReader(this.dataStream, HsmlBrowser.charsetName);
			this.dataStream.close();
			this.dataStream = null;

			// Every later token and attribute call goes through this reader; release closes it.
			this.reader = new MarkupReader(this.charReader);

			this.processTokens();
		}
		catch (Exception e)
		{
			this.errorMessage = "\u89e3\u6790\u51fa\u9519";
		}
	}

	/**
	 * Closes any stream still held and drops the stacks, key map and chart data, keeping page,
	 * formList, commandList, commandStack and the values read from tags. A failure while closing
	 * only nulls the reader. With the stacks null, handleTag would fail on the next tag.
	 */
	public final void release()
	{
		try
		{
			if (this.charReader != null)
			{
				this.charReader.close();
				this.charReader = null;
			}
			if (this.byteStream != null)
			{
				this.byteStream.close();
				this.byteStream = null;
			}
			if (this.dataStream != null)
			{
				this.dataStream.close();
				this.dataStream = null;
			}
			if (this.reader != null)
			{
				this.reader.close();
				this.reader = null;
			}
		}
		catch (Exception e)
		{
			this.reader = null;
		}
		this.reader = null;
		this.containerStack = null;
		this.attrStack = null;
		this.fieldStack = null;
		this.linkStack = null;
		this.keyMap = null;
		this.chartData = null;
		System.gc();
	}

	/**
	 * Event 1 from next ends the walk; events 2 and 3 go to handleTag as start and end tags, and
	 * event 4 is text. After an end tag's handler has run, a command list waiting on commandStack
	 * is attached here to the item that element produced.
	 */
	private void processTokens()
	{
		this.running = true;
		while (this.reader.next() != 1 && this.running)
		{
			int type = this.reader.getEventType();
			if (type == 2)
			{
				String tagName = this.reader.getName();
				this.handleTag(tagName, true);
			}
			if (type == 3)
			{
				final String endTag = this.reader.getName();
				this.handleTag(endTag, false);
				// Command end tags are skipped so the list they just pushed waits for the end of
				// the element around them; for a command element inside an edit tag, that is the
				// edit's own end tag, which finds the EditField as the last item.
				if (!endTag.equals("command") && !endTag.equals("cmd"))
				{
					// attach the commands collected inside the element that just closed
					if (this.commandStack != null && this.commandStack.getSize() > 0)
					{
						// At this point the handler of the closing element has already run, so a
						// container such as a table has just appended its TableItem and that is
						// the last item.
						final Object value = ((ObjectList) this.containerStack.getLast()).getLast();
						if (value != null && value instanceof FormItem)
						{
							final FormItem formItem = (FormItem) value;
							final ObjectList commands = (ObjectList) this.commandStack.getLast();
							this.commandStack.removeAt(this.commandStack.getSize() - 1);
							if (commands.getSize() > 0)
							{
								for (int i = 0; i < commands.getSize(); ++i)
								{
									final Object[] entry = (Object[]) commands.get(i);
									// An entry with sub-entries adds only the sub-entries'
									// Commands to the item, and slot 8 of the entry ends up
									// holding the last sub-command; an entry without sub-entries
									// adds its own Command built just above.
									if (formItem != null && entry != null && entry[0].equals("cmd"))
									{
										final Command command = new Command((String) entry[4], Command.OK, 20);
										if (entry[2] != null && ((ObjectList) entry[2]).getSize() > 0)
										{
											final ObjectList subEntries;
											if ((subEntries = (ObjectList) entry[2]).getSize() > 0)
											{
												for (int j = 0; j < subEntries.getSize(); ++j)
												{
													final Command subCommand = new Command((String) ((Object[]) subEntries.get(j))[4],
															Command.OK, 20);
													formItem.addCommand2(subCommand);
													this.commandList.add(subEntries.get(j));
													entry[8] = subCommand;
												}
											}
										}
										else
										{
											formItem.addCommand2(command);
											this.commandList.add(entry);
											entry[8] = command;
										}
									}
								}
							}
						}
						else
						{
							// If the last item is not a FormItem, such as an option array or a
							// table row, the waiting command list is dropped.
							this.commandStack.removeAt(this.commandStack.getSize() - 1);
						}
					}
				}
			}
			String text;
			// Text is trimmed first. Inside an open link the whole text becomes one link item;
			// otherwise it is split on newline characters and each non-empty piece becomes its own
			// TextItem, so "a" and "b" separated by one newline give two items.
			if (type == 4 && (text = this.reader.getText().trim()) != null && text.length() > 0)
			{
				if (this.linkStack.getSize() > 0)
				{
					final TagAttributes tagAttributes = (TagAttributes) this.linkStack.getLast();
					FormItem linkItem;
					(linkItem = new ActionItem(text, null, 1, null))
							.setProperty("link", tagAttributes.getAttribute("href", "hf"));
					linkItem.setProperty("on_click", tagAttributes.getAttribute("onclick", "oc"));
					linkItem.eventSink = this.session;
					this.addItem(linkItem);
				}
				else
				{
					final String[] lines = StringUtil.split(String.valueOf('\n'), text);
					for (int k = 0; k < lines.length; ++k)
					{
						if (lines[k] != null && lines[k].length() > 0)
						{
							this.addItem(new TextItem(null, lines[k]));
						}
					}
				}
			}
		}
	}

	/**
	 * Dispatches one start or end tag by name. Leaf tags such as button or edit act on start only
	 * and add their item at once; container tags push state on start and build their item from the
	 * collected children on end. Tags not named here have no effect, and cmd or command take the
	 * last branch.
	 */
	private void handleTag(String tag, final boolean isStart)
	{
		if (tag.equals("hs") || tag.equals("hsml"))
		{
			if (isStart)
			{
				// Root tag attributes are read on start only; missing ones stay null except cache.
				this.cacheFlag = this.reader.getAttributeOrDefault("cache", "c", "true");
				this.redirectFlag = this.reader.getAttribute("redirect", "r");
				this.pageBase = this.reader.getAttribute("pagebase", "pb");
				this.cacheId = this.reader.getAttribute("cacheid", "cid");
				this.onLoadScript = this.reader.getAttribute("onload", "on");
			}
		}
		else if (tag.equals("tx") || tag.equals("text"))
		{
			// Reads its content itself by advancing the reader one token, so processTokens does
			// not also see that text token and add it twice; an exception from that step is
			// ignored. An empty trimmed text adds nothing, and unlike loose text the content is
			// not split on newlines.
			if (isStart)
			{
				final String id = this.reader.getAttribute("id", "id");
				final boolean visible = this.reader.getBooleanAttribute("visible", "vb", true);
				try
				{
					this.reader.next();
				}
				catch (Exception ex) {}
				final String text;
				if ((text = this.reader.getText().trim()) == null || text.length() <= 0)
				{
					return;
				}
				if (this.linkStack.getSize() > 0)
				{
					final TagAttributes tagAttributes = (TagAttributes) this.linkStack.getLast();
					FormItem linkItem;
					(linkItem = new ActionItem(text, null, 1, null))
							.setProperty("link", tagAttributes.getAttribute("href", "hf"));
					linkItem.setVisible(visible);
					linkItem.setProperty("on_click", tagAttributes.getAttribute("onclick", "oc"));
					linkItem.name = id;
					linkItem.eventSink = this.session;
					this.addItem(linkItem);
				}
				else
				{
					FormItem textItem;
					(textItem = new TextItem(null, text)).setVisible(visible);
					textItem.name = id;
					this.addItem(textItem);
				}
			}
		}
		else if (tag.equals("hd") || tag.equals("head"))
		{
			if (isStart)
			{
				this.title = this.reader.getAttribute("title", "t");
			}
		}
		else if (tag.equals("a"))
		{
			// End pops the innermost link and ignores an unmatched end; start pushes the tag's
			// attribute set, so nested links use the innermost href.
			if (!isStart)
			{
				if (this.linkStack.getSize() > 0)
				{
					this.linkStack.removeAt(this.linkStack.getSize() - 1);
				}
				return;
			}
			this.linkStack.add(this.reader.getAttributes());
		}
		else if (!tag.equals("cmd") && !tag.equals("command"))
		{
			if (tag.equals("ci") || tag.equals("commanditem"))
			{
				this.handleCommandItem(isStart);
				return;
			}
			if (tag.equals("by") || tag.equals("body"))
			{
				this.handleBody(isStart);
				return;
			}
			if (tag.equals("bt") || tag.equals("button"))
			{
				if (isStart)
				{
					final boolean visible = this.reader.getBooleanAttribute("visible", "vb", true);
					final String id = this.reader.getAttribute("id", null);
					final String caption = this.reader.getAttribute("caption", "cp");
					final String onClick = this.reader.getAttribute("onclick", "oc");
					final String onFocus = this.reader.getAttribute("onfocus", "of");
					final String onLoseFocus = this.reader.getAttribute("onlosefocus", "lf");
					FormItem button;
					(button = new ActionItem(caption, null, 2, null)).name = id;
					button.setVisible(visible);
					button.setProperty("on_click", onClick);
					button.eventSink = this.session;
					button.setProperty("on_focus", onFocus);
					button.setProperty("on_lose_focus", onLoseFocus);
					this.addItem(button);
				}
			}
			else if (tag.equals("ed") || tag.equals("edit"))
			{
				// Builds an EditField at the start tag; maxsize defaults to 20. defmode "123"
				// gives numeric input, and every other mode, including the default "abc", gives
				// the URL constraint; a type of "pwd" or "num" then replaces the constraint. The
				// value may name a system variable and is encrypted before it is shown.
				if (isStart)
				{
					final String label = this.reader.getAttribute("label", "l");
					final String paramName = this.reader.getAttribute("name", "n");
					final String visibleFlag = this.reader.getAttribute("visible", "vb");
					final int maxSize = this.reader.getIntAttribute("maxsize", "ms", 20);
					final String id = this.reader.getAttribute("id", "id");
					String value = this.reader.getAttribute("value", "v");
					final String type = this.reader.getAttribute("type", "t");
					final String onLoseFocus = this.reader.getAttribute("onlosefocus", "lf");
					final String onFocus = this.reader.getAttribute("onfocus", "of");
					final boolean encrypt = this.reader.getBooleanAttribute("encrypt", "e", false);
					final boolean staticCrypt = this.reader.getBooleanAttribute("staticcrypt", null, false);
					final String defMode = this.reader.getAttribute("defmode", "dm");
					final boolean focusable = this.reader.getBooleanAttribute("focusable", null, true);
					final int dynamicEncrypt = this.reader.getIntAttribute("dynamicencrypt", "de", -1);
					final int encMethod = this.reader.getIntAttribute("enmethod", "et", -1);
					int constraints = TextField.URL;
					String mode;
					if (defMode == null)
					{
						mode = "abc";
					}
					else
					{
						mode = defMode;
					}
					if (mode.equals("123"))
					{
						constraints = TextField.NUMERIC;
					}
					else if (mode.equals("abc") || mode.equals("Abc") || mode.equals("ABC"))
					{
						constraints = TextField.URL;
					}
					EditField editField;
					(editField = new EditField(label, null, maxSize, constraints)).setFocusable(focusable);
					// These EditField fields carry the dynamicencrypt number, the enmethod number
					// and the two encrypt flags read above.
					editField.widthHint = dynamicEncrypt;
					editField.heightHint = encMethod;
					editField.dirty = encrypt;
					editField.readOnly = staticCrypt;
					if (type != null && type.equals("pwd"))
					{
						editField.setConstraints(TextField.PASSWORD);
					}
					else if (type != null && type.equals("num"))
					{
						editField.setConstraints(TextField.NUMERIC);
					}
					((FormItem) editField).name = id;
					editField.fieldName = paramName;
					// Only the exact text "false" hides the field; a missing attribute leaves it
					// visible.
					if (visibleFlag != null && visibleFlag.equals("false"))
					{
						((FormItem) editField).setVisible(false);
					}
					if (value != null)
					{
						// A "#system." value is replaced by the browser variable named by the text
						// after its first eight characters, so "#system.user" looks up "user"; an
						// unknown variable gives an empty value.
						if (value.indexOf("#system.") >= 0)
						{
							final String varName;
							if ((varName = value.substring(8)) != null)
							{
								final String varValue;
								if ((varValue = HsmlBrowser.getInstance().getVar(varName)) != null)
								{
									value = varValue;
								}
								else
								{
									value = "";
								}
							}
							else
							{
								value = "";
							}
						}
						// dynamicencrypt 0 or 1 picks encryptWithMode; any other number, including
						// the default -1, falls to staticcrypt with fixed keys, and failing that
						// to the encrypt flag, which uses the open form's code.
						if (dynamicEncrypt != 0 && dynamicEncrypt != 1)
						{
							if (staticCrypt && value != null)
							{
								value = encryptWith(value, "20090101", "20090102", "20090103");
							}
							else if (encrypt)
							{
								value = this.encryptValue(value);
							}
						}
						else
						{
							value = encryptWithMode(value, dynamicEncrypt);
						}
						// Both the shown text and the value field hold the final, possibly
						// encrypted, string.
						editField.setString(value);
						editField.value = value;
					}
					((FormItem) editField).eventSink = this.session;
					((FormItem) editField).setProperty("on_focus", onFocus);
					((FormItem) editField).setProperty("on_lose_focus", onLoseFocus);
					this.addItem(editField);
				}
			}
			else if (tag.equals("rb") || tag.equals("radiobox"))
			{
				// Radio box: an encrypt flag encrypts the value now with the open form's code and
				// is also kept on the item. Kind 1 is passed here, kind 2 for checkbox.
				if (isStart)
				{
					final String caption = this.reader.getAttribute("caption", "cp");
					String value = this.reader.getAttribute("value", "v");
					final boolean visible = this.reader.getBooleanAttribute("visible", "vb", true);
					final String id = this.reader.getAttribute("id", null);
					final boolean encrypt;
					if ((encrypt = this.reader.getBooleanAttribute("encrypt", "e", false)) && value != null)
					{
						value = this.encryptValue(value);
					}
					ChoiceItem radioItem;
					(radioItem = new ChoiceItem(caption, null, 1)).encrypted = encrypt;
					radioItem.name = id;
					radioItem.setValue(value);
					radioItem.setVisible(visible);
					this.addItem(radioItem);
				}
			}
			else if (tag.equals("ckb") || tag.equals("checkbox"))
			{
				// Built like a radio box, but with kind 2.
				if (isStart)
				{
					final String caption = this.reader.getAttribute("caption", "cp");
					String value = this.reader.getAttribute("value", "v");
					final boolean visible = this.reader.getBooleanAttribute("visible", "vb", true);
					final String id = this.reader.getAttribute("id", null);
					final boolean encrypt;
					if ((encrypt = this.reader.getBooleanAttribute("encrypt", "e", false)) && value != null)
					{
						value = this.encryptValue(value);
					}
					ChoiceItem checkboxItem;
					(checkboxItem = new ChoiceItem(caption, null, 2)).encrypted = encrypt;
					checkboxItem.name = id;
					checkboxItem.setVisible(visible);
					checkboxItem.setValue(value);
					this.addItem(checkboxItem);
				}
			}
			else if (tag.equals("cg") || tag.equals("choicegroup"))
			{
				// The group collects ChoiceItems added by radiobox and checkbox children.
				this.handleChoiceGroup(isStart);
			}
			else if (tag.equals("op") || tag.equals("option"))
			{
				// An option becomes a four-slot array of "option", value, caption and image rather
				// than an item; combobox and gridmenu ends read it, and body end skips it because
				// it is not a FormItem.
				if (isStart)
				{
					final String caption = this.reader.getAttribute("caption", "cp");
					final String value = this.reader.getAttribute("value", "v");
					final String image = this.reader.getAttribute("img", null);
					Object[] option;
					(option = new Object[4])[0] = "option";
					option[1] = value;
					option[2] = caption;
					option[3] = image;
					this.addItem(option);
				}
			}
			else if (tag.equals("ta") || tag.equals("table"))
			{
				// table and simpletable share one handler.
				this.handleTable(isStart);
			}
			else if (tag.equals("sta") || tag.equals("simpletable"))
			{
				this.handleTable(isStart);
			}
			else if (tag.equals("td"))
			{
				// End builds a seven-slot cell array: slot 2 class, 3 text, 4 onclick, 5 name, 6
				// column class, with slots 0 and 1 null. Only the first child is read, and only if
				// it is a TextItem, so a td holding the text 12.5 gives "12.5" and an empty td
				// gives "".
				if (!isStart)
				{
					final ObjectList cellItems = this.popContainer();
					final TagAttributes attributes;
					final String name = (attributes = this.popAttributes()).getAttribute("name", "n");
					final String cellClass = attributes.getAttribute("class", "cl");
					final String onClick = attributes.getAttribute("onclick", "oc");
					String text = "";
					final String columnClass = attributes.getAttribute("classcolum", "clm");
					Object first;
					if (cellItems != null && cellItems.getSize() > 0 && (first = cellItems.get(0)) instanceof TextItem)
					{
						text = ((TextItem) first).getText();
					}
					final Object[] cell = new Object[7];
					cell[2] = cellClass;
					cell[5] = name;
					cell[4] = onClick;
					cell[3] = text;
					cell[6] = columnClass;
					this.addItem(cell);
				}
				else
				{
					this.pushState(new ObjectList(), this.reader.getAttributes());
				}
			}
			else if (tag.equals("th"))
			{
				this.handleTh(isStart);
			}
			else if (tag.equals("tr"))
			{
				this.handleTr(isStart);
			}
			else if (tag.equals("nbr") || tag.equals("nobr"))
			{
				this.handleNobr(isStart);
			}
			else if (tag.equals("ul"))
			{
				this.handleUl(isStart);
			}
			else if (tag.equals("br"))
			{
				if (isStart)
				{
					// Spacer as wide as the page, with height defaulting to 10; with no page yet
					// nothing is added.
					final int height = this.reader.getIntAttribute("height", "h", 10);
					if (this.page != null)
					{
						this.addItem(new Spacer(((Canvas) this.page).getWidth(), height));
					}
				}
			}
			else if (tag.equals("key"))
			{
				this.handleKeyMap(isStart);
			}
			else if (tag.equals("cmb") || tag.equals("combobox"))
			{
				this.handleComboBox(isStart);
			}
			else if (tag.equals("ty") || tag.equals("tabbody"))
			{
				this.handleTabBody(isStart);
			}
			else if (tag.equals("pg") || tag.equals("page"))
			{
				// End packs "page", id, caption, the child list and action for the enclosing
				// tabbody; the children stay a plain list until tabbody end places them.
				if (!isStart)
				{
					final ObjectList pageItems = this.popContainer();
					final TagAttributes attributes = this.popAttributes();
					final String id = attributes.getAttribute("id", "id");
					final String caption = attributes.getAttribute("caption", "cp");
					final String action = attributes.getAttribute("action", "a");
					final Object[] pageEntry;
					(pageEntry = new Object[5])[0] = "page";
					pageEntry[1] = id;
					pageEntry[2] = caption;
					pageEntry[3] = pageItems;
					pageEntry[4] = action;
					this.addItem(pageEntry);
				}
				else
				{
					this.pushState(new ObjectList(), this.reader.getAttributes());
				}
			}
			else if (tag.equals("f") || tag.equals("form"))
			{
				// End pops the innermost form and ignores an unmatched end; start creates a
				// FormField whose encrypt code defaults to a fixed string.
				if (!isStart)
				{
					if (this.fieldStack.getSize() > 0)
					{
						this.fieldStack.removeAt(this.fieldStack.getSize() - 1);
					}
					return;
				}
				final String name = this.reader.getAttribute("name", "n");
				final String action = this.reader.getAttribute("action", "a");
				final String id = this.reader.getAttribute("id", null);
				final String value = this.reader.getAttribute("value", "v");
				final String encryptCode;
				// The static versionTag is overwritten by each form start, so it holds the code of
				// the last form opened.
				HsmlBrowser.versionTag = (encryptCode = this.reader.getAttributeOrDefault("encryptcode", "ec", "20081229"));
				final FormField field;
				// The same FormField goes into formList, which keeps it, and into fieldStack,
				// which drops it at the form's end.
				this.formList.add(
						field = new FormField(name, action, id, value, new ObjectList(), encryptCode));
				this.fieldStack.add(field);
			}
			else if (tag.equals("gm") || tag.equals("grilmenu") || tag.equals("gridmenu"))
			{
				this.handleGridMenu(isStart);
			}
			else if (tag.equals("sv") || tag.equals("save"))
			{
				// Mode "file" saves with false; any other mode, or none, which is taken as "all",
				// saves with true.
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					final String value = this.reader.getAttribute("value", "v");
					String mode;
					if ((mode = this.reader.getAttribute("mode", "m")) == null)
					{
						mode = "all";
					}
					if (mode.equals("file"))
					{
						this.session.saveValue(name, value, false);
					}
					else
					{
						this.session.saveValue(name, value, true);
					}
				}
			}
			else if (tag.equals("fs"))
			{
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					final String code = this.reader.getAttribute("code", "c");
					final String id = this.reader.getAttribute("id", "id");
					final String type = this.reader.getAttribute("type", "t");
					final String lastClosePrice = this.reader.getAttribute("lastcloseprice", "lcp");
					// Chart item sized to the page width minus 3 and the content height minus 5,
					// so the page must already exist.
					final DebugFlag fileItem;
					(fileItem = new DebugFlag(
							((Canvas) this.page).getWidth() - 3, this.page.getContentHeight() - 5, new FileData())).name = id;
					fileItem.fileName = name;
					fileItem.fileCode = code;
					// A numeric type sets fileType; a missing or non-numeric type makes the
					// parseInt below throw inside the try, so the data stays unloaded while the
					// item is still added.
					if (type != null && StringUtil.isNumeric(type))
					{
						fileItem.fileType = (short) Integer.parseInt(type);
					}
					byte[] data = null;
					if (this.chartData != null)
					{
						data = this.chartData;
					}
					if (data != null)
					{
						try
						{
							fileItem.getData().load(data, (short) Integer.parseInt(type), lastClosePrice);
							fileItem.getData().prepare();
						}
						catch (Exception ex) {}
					}
					this.addItem(fileItem);
					this.hasFileSegment = true;
				}
			}
			else if (tag.equals("kl") || tag.equals("kline"))
			{
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					final String code = this.reader.getAttribute("code", "c");
					String type;
					// type defaults to "2" and a non-numeric value is replaced by "2".
					if (!StringUtil.isNumeric(type = this.reader.getAttributeOrDefault("type", "t", "2")))
					{
						type = "2";
					}
					final DebugFlagAlt klineFileItem;
					(klineFileItem = new DebugFlagAlt(
							((Canvas) this.page).getWidth() - 3, this.page.getContentHeight() - 5, new KlineData())).displayName = name;
					klineFileItem.code = code;
					byte[] data = null;
					if (this.chartData != null)
					{
						data = this.chartData;
					}
					if (data != null)
					{
						// calculate runs only when load produced at least one element; any failure
						// is swallowed and the item is still added.
						try
						{
							final KlineData klineData = klineFileItem.data;
							Integer.parseInt(type);
							klineData.load(data);
							if (klineFileItem.data.size() > 0)
							{
								klineFileItem.data.calculate();
							}
						}
						catch (Exception ex) {}
					}
					this.addItem(klineFileItem);
					this.hasKlineSegment = true;
				}
			}
			else if (tag.equals("add"))
			{
				if (isStart)
				{
					final String stock = this.reader.getAttribute("stock", null);
					final String fund = this.reader.getAttribute("fund", null);
					// Each of stock and fund that is present is added to the favorites of the
					// browser's current user.
					if (stock != null)
					{
						this.session.addFavorite(this.session.userId, stock, "stock");
					}
					if (fund != null)
					{
						this.session.addFavorite(this.session.userId, fund, "fund");
					}
				}
			}
			else if (tag.equals("sc") || tag.equals("stockcode"))
			{
				// Builds one command entry whose action and captions depend on whether the code is
				// already a favorite of the current user: delaction if it is, addaction if not.
				// Slot 7 TRUE and an empty sub-list let addCommandEntry add it straight to the
				// page.
				if (isStart)
				{
					final String code = this.reader.getAttribute("code", "c");
					final String addAction = this.reader.getAttribute("addaction", "a");
					final String delAction = this.reader.getAttribute("delaction", "d");
					final String stockType = this.reader.getAttributeOrDefault("stocktype", "st", "stock");
					final boolean isFavorite = this.session.isFavorite(this.session.userId, code, stockType);
					Object[] pendingCommand;
					(pendingCommand = new Object[9])[0] = "cmd";
					pendingCommand[3] = null;
					pendingCommand[6] = new Boolean(false);
					pendingCommand[7] = new Boolean(true);
					pendingCommand[2] = new ObjectList(0);
					if (isFavorite)
					{
						pendingCommand[1] = delAction;
						pendingCommand[4] = "\u5220\u9664\u81ea\u9009";
						pendingCommand[5] = "\u5220";
					}
					else
					{
						pendingCommand[1] = addAction;
						pendingCommand[4] = "\u6dfb\u52a0\u81ea\u9009";
						pendingCommand[5] = "\u6dfb";
					}
					this.pendingCommand = pendingCommand;
				}
			}
			else if (tag.equals("se") || tag.equals("session"))
			{
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					final String value = this.reader.getAttribute("value", "v");
					// Java string concatenation turns a missing name or value into the text
					// "null".
					this.sessionValue = name + "=" + value;
					this.session.setSession(this.sessionValue);
				}
			}
			else if (tag.equals("param"))
			{
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					final String value = this.reader.getAttribute("value", "v");
					// Pairs missing either part are skipped.
					if (name != null && value != null)
					{
						if (this.params == null)
						{
							this.params = new Hashtable();
						}
						this.params.put(name, value);
					}
				}
			}
			else if (tag.equals("des"))
			{
				final boolean opening = isStart;
				final PageParser pageParser21 = this;
				if (opening)
				{
					// type defaults to "dn". "sn" also saves the value through the browser under a
					// fixed key; the two statics set here are the first two keys encryptValue
					// passes to Crypto.
					final String type = pageParser21.reader.getAttributeOrDefault("type", "t", "dn");
					final String value = pageParser21.reader.getAttribute("value", "v");
					if (type.equals("sn") && value != null)
					{
						pageParser21.session.saveValue("sys-encrypt-sn", value, true);
						HsmlBrowser.encryptSn = value;
					}
					else if (type.equals("dn") && value != null)
					{
						HsmlBrowser.buildDate = value;
					}
				}
			}
			else if (tag.equals("su") || tag.equals("saveuser"))
			{
				if (isStart)
				{
					final String name = this.reader.getAttribute("name", "n");
					// Passes the name to the browser; a missing attribute passes null.
					this.session.saveUser(name);
				}
			}
			else if (tag.equals("ad") || tag.equals("autodown"))
			{
				if (isStart)
				{
					final String code = this.reader.getAttribute("code", "c");
					// type defaults to "stock".
					final String type = this.reader.getAttributeOrDefault("type", "t", "stock");
					this.session.autoDownload(this.session.userId, type, code);
				}
			}
			else if (tag.equals("rf") || tag.equals("redirect"))
			{
				if (isStart)
				{
					// A later redirect tag replaces an earlier URL.
					this.redirectUrl = this.reader.getAttribute("url", null);
				}
			}
			else if (tag.equals("imq") || tag.equals("infomarquee"))
			{
				// infomarquee and its update tag push state on start and pop both stacks on end
				// without using the children, so nothing inside them reaches the page.
				if (!isStart)
				{
					this.popContainer();
					this.popAttributes();
				}
				else
				{
					this.pushState(new ObjectList(), this.reader.getAttributes());
				}
			}
			else if (tag.equals("imqd") || tag.equals("infomarqueeUpdate"))
			{
				if (isStart)
				{
					this.pushState(new ObjectList(), this.reader.getAttributes());
				}
				else
				{
					this.popContainer();
					this.popAttributes();
				}
			}
		}
		else
		{
			// End pops the children and keeps only command entries whose slot 7 is TRUE, pushing
			// that list on commandStack for processTokens or finishPage to attach. Entries built
			// by commanditem have slot 7 TRUE, so all of them pass.
			if (!isStart)
			{
				final ObjectList children = this.popContainer();
				final TagAttributes attributes = this.popAttributes();
				attributes.getAttribute("id", null);
				final ObjectList visibleCommands = new ObjectList();
				for (int i = 0; i < children.getSize(); ++i)
				{
					Object child;
					if ((child = children.get(i)) instanceof Object[] && ((Object[]) child)[0].equals("cmd")
							&& ((Object[]) child)[7].equals(new Boolean(true)))
					{
						visibleCommands.add(child);
					}
				}
				this.commandStack.add(visibleCommands);
			}
			else
			{
				this.pushState(new ObjectList(), this.reader.getAttributes());
			}
		}

	}

	/**
	 * Start copies the earlier flattened lists back into a map, then maps each comma-separated
	 * code of keycode, default "all", to action when action is non-empty. End flattens the map
	 * into keyCodes and keyActions and drops it. Two key tags, code "1" to x and then "2" to y,
	 * leave both pairs in the lists; a later mapping of the same code replaces the earlier one.
	 */
	private void handleKeyMap(final boolean isStart)
	{
		if (isStart)
		{
			if (this.keyMap == null)
			{
				this.keyMap = new Hashtable();
			}
			if (this.keyCodes != null && this.keyCodes.getSize() > 0)
			{
				for (int i = 0; i < this.keyCodes.getSize(); ++i)
				{
					this.keyMap.put(this.keyCodes.get(i), this.keyActions.get(i));
				}
			}
			final String keyCodeList = this.reader.getAttributeOrDefault("keycode", "kd", "all");
			final String action;
			if ((action = this.reader.getAttribute("action", "a")) != null && action.length() > 0)
			{
				final String[] codes;
				for (int length = (codes = StringUtil.split(",", keyCodeList)).length, j = 0; j < length; ++j)
				{
					final String keyCode;
					// Blank codes are skipped; kept codes are stored as split, without trimming.
					if ((keyCode = codes[j]) != null && keyCode.trim().length() > 0)
					{
						this.keyMap.put(keyCode, action);
					}
				}
			}
		}
		else
		{
			final Enumeration keys = this.keyMap.keys();
			final ObjectList keyList = new ObjectList();
			final ObjectList actionList = new ObjectList();
			// List order follows Hashtable enumeration, not document order; the two lists stay
			// paired because each key and its action are added in the same step.
			while (keys.hasMoreElements())
			{
				final Object nextElement = keys.nextElement();
				keyList.add(nextElement);
				actionList.add(this.keyMap.get(nextElement));
			}
			this.keyCodes = new ObjectList();
			this.keyActions = new ObjectList();
			for (int k = 0; k < keyList.getSize(); ++k)
			{
				this.keyCodes.add(keyList.get(k));
				this.keyActions.add(actionList.get(k));
			}
			this.keyMap = null;
		}

	}

	/**
	 * Turns a command entry into an ITEM Command with priority 20, saved in slot 8. Entries with
	 * neither an action nor sub-entries, or with slot 7 FALSE, stop here. An entry without
	 * sub-entries is added to the canvas; one with sub-entries is not, and each sub-entry is
	 * handled recursively with this Command as parent. Both branches on parentCommand act alike,
	 * and slot 2 must hold a list, as the commanditem and stockcode handlers set it.
	 */
	private void addCommandEntry(final BaseCanvas canvas, final Command parentCommand, final Object[] entry)
	{
		if (canvas != null && entry != null && entry[0].equals("cmd"))
		{
			final Command entryCommand = new Command((String) entry[4], Command.ITEM, 20);
			entry[8] = entryCommand;
			if (parentCommand != null)
			{
				if ((entry[1] == null || ((String) entry[1]).length() <= 0)
						&& (entry[2] == null || ((ObjectList) entry[2]).getSize() <= 0))
				{
					return;
				}
				if (entry[7].equals(new Boolean(false)))
				{
					return;
				}
				if (entry[2] == null || ((ObjectList) entry[2]).getSize() <= 0)
				{
					((Displayable) canvas).addCommand(entryCommand);
				}
			}
			else
			{
				if ((entry[1] == null || ((String) entry[1]).length() <= 0)
						&& (entry[2] == null || ((ObjectList) entry[2]).getSize() <= 0))
				{
					return;
				}
				if (entry[7].equals(new Boolean(false)))
				{
					return;
				}
				if (entry[2] == null || ((ObjectList) entry[2]).getSize() <= 0)
				{
					((Displayable) canvas).addCommand(entryCommand);
				}
			}
			// Only entries that passed the checks above reach commandList; sub-entries follow
			// their parent, so a parent with two sub-entries adds three entries.
			this.commandList.add(entry);
			for (int n = 0; n < ((ObjectList) entry[2]).getSize(); ++n)
			{
				this.addCommandEntry(canvas, entryCommand, (Object[]) ((ObjectList) entry[2]).get(n));
			}
		}

	}

	/**
	 * Start makes a Panel with an empty label and opens the root container. End appends the
	 * FormItem children in order, skipping arrays such as options or rows, sets the title from the
	 * head tag, so head must come before the end of body, and runs finishPage.
	 */
	private void handleBody(final boolean isStart)
	{
		if (isStart)
		{
			(this.page = new Panel("")).onLoadScript = this.reader.getAttribute("onload", "on");
			this.page.onUnloadScript = this.reader.getAttribute("onunload", "un");
			this.page.setCommandListener(this.session);
			this.page.keyListener = this.session;
			this.page.transition = this.session;
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			this.popAttributes();
			if (list != null && list.getSize() > 0 && this.page instanceof Panel)
			{
				for (int i = 0; i < list.getSize(); ++i)
				{
					Object value;
					if ((value = list.get(i)) instanceof FormItem)
					{
						((Panel) this.page).append((FormItem) value);
					}
				}
			}
			((Panel) this.page).label = this.title;
			this.finishPage();
		}

	}

	/**
	 * Runs at the end of body or tabbody. The stockcode entry goes first, then only the earliest
	 * list still waiting on commandStack, which for command elements placed directly in the body
	 * is their list; later lists are cleared without being attached.
	 */
	private void finishPage()
	{
		if (this.pendingCommand != null)
		{
			this.addCommandEntry(this.page, null, this.pendingCommand);
			this.pendingCommand = null;
		}
		if (this.commandStack.getSize() > 0)
		{
			final ObjectList list;
			if ((list = (ObjectList) this.commandStack.get(0)) != null && list.getSize() > 0)
			{
				for (int i = 0; i < list.getSize(); ++i)
				{
					this.addCommandEntry(this.page, null, (Object[]) list.get(i));
				}
			}
			this.commandStack.clear();
		}
		// wrap the page's current listener so page commands are handled first
		final PageHandler handler;
		((HandlerBase) (handler = new PageHandler(this))).listener = this.page.getCommandListener();
		this.page.setCommandListener(handler);
	}

	/**
	 * End numbers its TextItem children and re-adds them to the enclosing list; other children are
	 * dropped. Numbers follow each child's position among all children, offset by startnumber
	 * minus one: with startnumber 5 the first child is labelled "5." before its text, and a
	 * non-text child still uses up a number.
	 */
	private void handleUl(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String startNumber = (tagAttributes = this.popAttributes()).getAttribute("startnumber", "sn");
			int offset = 0;
			if (startNumber != null && StringUtil.isNumeric(startNumber))
			{
				offset = Integer.parseInt(startNumber) - 1;
			}
			for (int i = 0; i < list.getSize(); ++i)
			{
				Object value;
				if ((value = list.get(i)) instanceof TextItem)
				{
					if (offset != 0)
					{
						((TextItem) value).setLabelText("" + (i + 1 + offset) + "." + ((TextItem) value).getText());
					}
					else
					{
						((TextItem) value).setLabelText("" + (i + 1) + "." + ((TextItem) value).getText());
					}
					this.addItem(value);
				}
			}
		}
	}

	/**
	 * End builds a nine-slot command entry: slot 1 action, 2 the array children such as nested
	 * commanditems, 4 caption, 7 TRUE, the rest null.
	 */
	private void handleCommandItem(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			tagAttributes = this.popAttributes();
			tagAttributes.getAttribute("id", "id");
			final String caption = tagAttributes.getAttribute("caption", "cp");
			final String action = tagAttributes.getAttribute("action", "a");
			final String visible = tagAttributes.getAttribute("visible", "vb");
			StringUtil.parseBoolean(visible, true);
			final Object[] command = new Object[9];
			command[0] = "cmd";
			command[1] = action;
			command[2] = null;
			command[3] = null;
			command[4] = caption;
			command[5] = null;
			command[6] = null;
			command[7] = new Boolean(true);
			command[8] = null;
			final ObjectList subCommands = new ObjectList();
			for (int i = 0; i < list.getSize(); ++i)
			{
				Object value;
				if ((value = list.get(i)) instanceof Object[])
				{
					subCommands.add(value);
				}
			}
			command[2] = subCommands;
			this.addItem(command);
		}

	}

	/**
	 * Encrypts with the browser's encryptSn and buildDate, which des tags set, and the innermost
	 * open form's encrypt code. The text comes back unchanged when the innermost form slot is
	 * null, the text is null or empty, or the form has no code.
	 */
	private String encryptValue(final String s)
	{
		if (this.fieldStack.getLast() == null)
		{
			return s;
		}
		if (s == null || s.length() <= 0)
		{
			return s;
		}
		String encryptCode;
		if ((encryptCode = ((FormField) this.fieldStack.getLast()).encryptCode) == null)
		{
			return s;
		}
		return encryptWith(s, HsmlBrowser.encryptSn, HsmlBrowser.buildDate, encryptCode);
	}

	/**
	 * Builds a Crypto from the three keys and the text; null or empty text, or any exception,
	 * returns the text unchanged.
	 */
	private static String encryptWith(final String s, final String key, final String key2, final String key3)
	{
		if (s == null || s.length() <= 0)
		{
			return s;
		}
		String result = s;
		try
		{
			final Crypto crypto = new Crypto(key, key2, key3, s);
			result = crypto.encrypt();
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * Mode 0 uses fixed keys and mode 1 the browser's three encryptedSn values; any other mode, or
	 * a Crypto failure, returns the text unchanged.
	 */
	private static String encryptWithMode(final String s, final int i)
	{
		if (s == null || s.length() <= 0)
		{
			return s;
		}
		String result = s;
		try
		{
			if (i == 0)
			{
				result = new Crypto("20100817", "20100827", "20100901", s).encrypt();
			}
			else if (i == 1)
			{
				result = new Crypto(HsmlBrowser.encryptedSn, HsmlBrowser.encryptedSn2, HsmlBrowser.encryptedSn3, s).encrypt();
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * End reads an optional "th" entry followed by "tr" entries, and an empty table adds nothing.
	 * The header gives column labels, alignments and classes; each row gives cell texts, colors
	 * and click actions, which become DataTable values and TableItem properties.
	 */
	private void handleTable(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes = this.popAttributes();
			if (list.getSize() <= 0)
			{
				return;
			}
			final String id = tagAttributes.getAttribute("id", null);
			final String tableClass = tagAttributes.getAttribute("class", "cl");
			final String onFocus = tagAttributes.getAttribute("onfocus", "of");
			final String onLoseFocus = tagAttributes.getAttribute("onlosefocus", "lf");
			final String upPage = tagAttributes.getAttribute("uppage", "up");
			final String downPage = tagAttributes.getAttribute("downpage", "dw");
			final boolean headLock = StringUtil.parseBoolean(tagAttributes.getAttribute("headlock", "hk"), false);
			final ObjectList columnList = new ObjectList();
			final ObjectList actionList = new ObjectList();
			final ObjectList rowList = new ObjectList();
			String[] headers = null;
			String[] columnNames = null;
			String[] columnClasses = null;
			int[] alignments = null;
			boolean hasHeader = false;
			// Header text comes from cell slot 3, labels from slot 5, and alignment from the
			// column class or else the cell class, so "alignright" gives Graphics.RIGHT.
			if (list.get(0) instanceof Object[] && ((Object[]) list.get(0))[0].equals("th"))
			{
				final Object[] header;
				final ObjectList headerCells = (ObjectList) (header = (Object[]) list.get(0))[2];
				headers = new String[headerCells.getSize()];
				columnNames = new String[headerCells.getSize()];
				columnClasses = new String[headerCells.getSize()];
				alignments = new int[headerCells.getSize()];
				for (int i = 0; i < headers.length; ++i)
				{
					final Object[] headerCell = (Object[]) headerCells.get(i);
					headers[i] = (String) headerCell[3];
					columnNames[i] = (String) headerCell[5];
					final String cellClass = (String) headerCell[2];
					final String columnClass = (String) headerCell[6];
					columnClasses[i] = columnClass;
					if (columnClass != null)
					{
						alignments[i] = alignFromString(columnClass);
					}
					else if (cellClass != null)
					{
						alignments[i] = alignFromString(cellClass);
					}
				}
				boolean allEmpty = true;
				for (int j = 0; j < headers.length; ++j)
				{
					if (headers[j].length() > 0)
					{
						allEmpty = false;
					}
				}
				// A header whose cells are all empty shows no header row, but its labels and
				// alignments are still applied.
				if (allEmpty)
				{
					headers = null;
				}
				hasHeader = true;
			}
			String[][] values;
			// Row count excludes the header; the column count comes from the first row, but each
			// row's array is replaced below by its own cell count, so rows may differ in length.
			if (hasHeader)
			{
				if (list.getSize() > 1)
				{
					final ObjectList firstRowCells = (ObjectList) ((Object[]) list.get(1))[3];
					values = new String[list.getSize() - 1][firstRowCells.getSize()];
				}
				else
				{
					values = new String[0][headers.length];
				}
			}
			else
			{
				final ObjectList firstRowCells = (ObjectList) ((Object[]) list.get(0))[3];
				values = new String[list.getSize()][firstRowCells.getSize()];
			}
			final DataTable table = new DataTable(values, null);
			if (hasHeader)
			{
				table.setLabels(columnNames);
				table.setAlignments(alignments);
			}
			for (int k = 0; k < values.length; ++k)
			{
				Object[] row;
				if (hasHeader)
				{
					row = (Object[]) list.get(k + 1);
				}
				else
				{
					row = (Object[]) list.get(k);
				}
				final ObjectList cells = (ObjectList) row[3];
				// A row onclick is recorded with column -1, a cell onclick with its column index.
				if (row[2] != null)
				{
					actionList.add(row[2]);
					rowList.add(new Integer(k));
					columnList.add(new Integer(-1));
				}
				values[k] = new String[cells.getSize()];
				for (int l = 0; l < values[k].length; ++l)
				{
					final Object[] cell = (Object[]) cells.get(l);
					if (cell[4] != null)
					{
						actionList.add(cell[4]);
						rowList.add(new Integer(k));
						columnList.add(new Integer(l));
					}
					// cell class, then column class, then row class, then table class
					int color = -1;
					// Because colorFromName maps every name, unknown ones too, to six hex digits,
					// the first class present decides: "fcr" gives 0xFF5252, which is 16732754,
					// and an unknown cell class gives white and hides the row class.
					if (cell[2] != null)
					{
						color = parseHexColor(colorFromName((String) cell[2]));
					}
					if (color < 0 && columnClasses != null && columnClasses[l] != null)
					{
						color = parseHexColor(colorFromName(columnClasses[l]));
					}
					if (color < 0 && row[1] != null && ((String) row[1]).length() > 0)
					{
						color = parseHexColor(colorFromName((String) row[1]));
					}
					if (color < 0 && tableClass != null)
					{
						color = parseHexColor(colorFromName(tableClass));
					}
					if (color >= 0)
					{
						// setColor takes the column, then the row.
						table.setColor(l, k, color);
					}
					values[k][l] = (String) cell[3];
				}
			}
			// The row arrays were replaced after the DataTable was built, so the whole array is
			// passed again.
			table.setValues(values);
			final TableItem tableItem;
			(tableItem = new TableItem(headers, table, Styles.styleBadge)).setProperty("up_page", upPage);
			tableItem.setProperty("down_page", downPage);
			tableItem.clearDirty();
			tableItem.name = id;
			// Each action becomes a property named "table", row, comma, column: an onclick on cell
			// 0 of data row 2 is "table2,0", and a row onclick on row 2 is "table2,-1".
			if (actionList.getSize() > 0)
			{
				final int[] rows = new int[actionList.getSize()];
				final int[] columns = new int[actionList.getSize()];
				final String[] actions = new String[actionList.getSize()];
				for (int i = 0; i < actionList.getSize(); ++i)
				{
					rows[i] = (Integer) rowList.get(i);
					columns[i] = (Integer) columnList.get(i);
					actions[i] = (String) actionList.get(i);
					tableItem.setProperty("table" + rows[i] + "," + columns[i], actions[i]);
				}
			}
			tableItem.setProperty("on_focus", onFocus);
			tableItem.setProperty("on_lose_focus", onLoseFocus);
			tableItem.eventSink = this.session;
			this.addItem(tableItem);
		}
	}

	/**
	 * End packs "th", the class and the list of its array children; handleTable reads it only as
	 * the first child.
	 */
	private void handleTh(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String headerClass = (tagAttributes = this.popAttributes()).getAttribute("class", "cl");
			final Object[] header = new Object[3];
			header[0] = "th";
			header[1] = headerClass;
			header[2] = new ObjectList();
			if (list != null && list.getSize() > 0)
			{
				for (int i = 0; i < list.getSize(); ++i)
				{
					Object value;
					if ((value = list.get(i)) instanceof Object[])
					{
						((ObjectList) header[2]).add(value);
					}
				}
			}
			this.addItem(header);
		}
	}

	/**
	 * End packs "tr", class, onclick and the list of its cell arrays; non-array children are
	 * dropped.
	 */
	private void handleTr(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String rowClass = (tagAttributes = this.popAttributes()).getAttribute("class", "cl");
			final String onClick = tagAttributes.getAttribute("onclick", "oc");
			final Object[] row = new Object[4];
			row[0] = "tr";
			row[1] = rowClass;
			row[2] = onClick;
			row[3] = new ObjectList();
			if (list != null && list.getSize() > 0)
			{
				for (int i = 0; i < list.getSize(); ++i)
				{
					Object value;
					if ((value = list.get(i)) instanceof Object[])
					{
						((ObjectList) row[3]).add(value);
					}
				}
			}
			this.addItem(row);
		}
	}

	/**
	 * End builds an ItemWithValue from the ChoiceItem children. The caption may name a "#system."
	 * variable, whose absence leaves no label, or a "#memory." counter; the value is resolved and
	 * encrypted like an edit value, but without staticcrypt.
	 */
	private void handleChoiceGroup(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String caption = (tagAttributes = this.popAttributes()).getAttribute("caption", "cp");
			final String paramName = tagAttributes.getAttribute("name", "n");
			final String value = tagAttributes.getAttribute("value", "v");
			final String visibleFlag = tagAttributes.getAttribute("visible", "vb");
			final String id = tagAttributes.getAttribute("id", null);
			final String mode = tagAttributes.getAttribute("mode", "m");
			final String onChange = tagAttributes.getAttribute("onchange", "ch");
			final String onFocus = tagAttributes.getAttribute("onfocus", "of");
			final String onLoseFocus = tagAttributes.getAttribute("onlosefocus", "lf");
			final boolean encrypt = StringUtil.parseBoolean(tagAttributes.getAttribute("encrypt", "e"), false);
			final String dynamicEncryptText = tagAttributes.getAttribute("dynamicencrypt", "de");
			final String encMethodText = tagAttributes.getAttribute("enmethod", "et");
			int encMethod = -1;
			int dynamicEncrypt = -1;
			// A missing or non-numeric attribute keeps -1.
			if (StringUtil.isNumeric(dynamicEncryptText))
			{
				dynamicEncrypt = Integer.parseInt(dynamicEncryptText);
			}
			if (StringUtil.isNumeric(encMethodText))
			{
				encMethod = Integer.parseInt(encMethodText);
			}
			String label = caption;
			if (caption != null)
			{
				if (caption.indexOf("#system.") >= 0)
				{
					final String varName;
					if ((varName = caption.substring(8)) != null)
					{
						final String varValue;
						if ((varValue = HsmlBrowser.getInstance().getVar(varName)) != null)
						{
							label = varValue;
						}
						else
						{
							label = null;
						}
					}
					else
					{
						label = null;
					}
				}
				else if (caption.indexOf("#memory.") >= 0)
				{
					final String memoryKey;
					if ((memoryKey = caption.substring(8)) != null)
					{
						String memoryValue = "";
						if (memoryKey.equals("brw_up"))
						{
							memoryValue = "" + HsmlBrowser.sentBytes / 1024;
						}
						else if (memoryKey.equals("brw_down"))
						{
							memoryValue = "" + HsmlBrowser.receivedBytes / 1024;
						}
						if (memoryValue != null)
						{
							label = memoryValue;
						}
						else
						{
							label = null;
						}
					}
					else
					{
						label = null;
					}
				}
			}
			final ItemWithValue choiceGroup;
			// "multiple" gives kind 2, anything else kind 1.
			if (mode != null && mode.equals("multiple"))
			{
				choiceGroup = new ItemWithValue(label, 2, null, null, false);
			}
			else
			{
				choiceGroup = new ItemWithValue(label, 1, null, null, false);
			}
			choiceGroup.encrypted = encrypt;
			for (int i = 0; i < list.getSize(); ++i)
			{
				Object item;
				if ((item = list.get(i)) instanceof ChoiceItem)
				{
					choiceGroup.addChoice((ChoiceItem) item);
				}
			}
			choiceGroup.name = id;
			choiceGroup.paramName = paramName;
			String selectedValue = value;
			if (value != null)
			{
				if (value.indexOf("#system.") >= 0)
				{
					final String varName;
					if ((varName = value.substring(8)) != null)
					{
						final String varValue;
						if ((varValue = HsmlBrowser.getInstance().getVar(varName)) != null)
						{
							selectedValue = varValue;
						}
						else
						{
							selectedValue = "";
						}
					}
					else
					{
						selectedValue = "";
					}
				}
				// Mode 0 or 1 takes precedence over the encrypt flag.
				if (dynamicEncrypt == 0 || dynamicEncrypt == 1)
				{
					selectedValue = encryptWithMode(selectedValue, dynamicEncrypt);
				}
				else if (encrypt && selectedValue != null)
				{
					selectedValue = this.encryptValue(selectedValue);
				}
				choiceGroup.setValue(selectedValue);
			}
			if (visibleFlag != null && visibleFlag.equals("false"))
			{
				choiceGroup.setVisible(false);
			}
			choiceGroup.encryptMethod = encMethod;
			choiceGroup.dynamicEncrypt = dynamicEncrypt;
			choiceGroup.onChange = onChange;
			choiceGroup.setProperty("on_focus", onFocus);
			choiceGroup.setProperty("on_lose_focus", onLoseFocus);
			choiceGroup.setListener(this.session);
			this.addItem(choiceGroup);
		}

	}

	/**
	 * Start opens the root container and makes a TabbedPanel the page; the reader still points at
	 * this tag after pushState, so the attributes read after it are this tag's. End lays the page
	 * entries out as tabs and runs finishPage.
	 */
	private void handleTabBody(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
			final String onLoad = this.reader.getAttribute("onload", "on");
			final String onUnload = this.reader.getAttribute("onunload", "un");
			(this.page = new TabbedPanel(null, null)).onLoadScript = onLoad;
			this.page.onUnloadScript = onUnload;
			this.page.setCommandListener(this.session);
			this.page.keyListener = this.session;
			this.page.transition = this.session;
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String selectedPageId = (tagAttributes = this.popAttributes()).getAttribute("selectedpageid", "sg");
			final String turnPage = tagAttributes.getAttribute("turnpage", null);
			boolean cyclic = true;
			if (turnPage != null && turnPage.equals("false"))
			{
				cyclic = false;
			}
			// If page is not a TabbedPanel, the method returns and finishPage does not run.
			if (!(this.page instanceof TabbedPanel))
			{
				return;
			}
			final ObjectList titles = new ObjectList();
			// Every child is cast to an array, so only page elements belong directly inside
			// tabbody.
			for (int i = 0; i < list.getSize(); ++i)
			{
				if (((Object[]) list.get(i))[0].equals("page"))
				{
					titles.add((String) ((Object[]) list.get(i))[2]);
				}
			}
			final String[] tabTitles = new String[titles.getSize()];
			for (int j = 0; j < titles.getSize(); ++j)
			{
				tabTitles[j] = (String) titles.get(j);
			}
			((TabbedPanel) this.page).setTabs(tabTitles, null);
			// k is a child's position among all children while titles count only page entries, so
			// tab index and k agree when every child is a page; selectPage, addItemAt and
			// pageActions all use k.
			final String[] pageActions = new String[list.getSize()];
			for (int k = 0; k < list.getSize(); ++k)
			{
				if (((Object[]) list.get(k))[0].equals("page"))
				{
					final ObjectList pageItems = (ObjectList) ((Object[]) list.get(k))[3];
					if (selectedPageId != null && ((Object[]) list.get(k))[1].equals(selectedPageId))
					{
						((TabbedPanel) this.page).selectPage(k, true);
					}
					pageActions[k] = (String) ((Object[]) list.get(k))[4];
					if (pageItems != null && pageItems.getSize() > 0)
					{
						for (int l = 0; l < pageItems.getSize(); ++l)
						{
							((TabbedPanel) this.page).addItemAt(k, (FormItem) pageItems.get(l));
						}
					}
				}
			}
			((TabbedPanel) this.page).label = this.title;
			((TabbedPanel) this.page).pageActions = pageActions;
			((TabbedPanel) this.page).listener = this.session;
			((TabbedPanel) this.page).setCyclic(cyclic);
			this.finishPage();
		}

	}

	/**
	 * End builds a ComboBox from its option children with a fixed placeholder prompt. The value is
	 * resolved from "#system." like an edit value, then encrypted by mode 0 or 1, or else by the
	 * form code when encrypt is set. Non-option children become empty caption and value pairs,
	 * which keeps option indexes equal to child positions.
	 */
	private void handleComboBox(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String paramName = (tagAttributes = this.popAttributes()).getAttribute("name", "n");
			final String id = tagAttributes.getAttribute("id", null);
			final String caption = tagAttributes.getAttribute("caption", "cp");
			final String onChange = tagAttributes.getAttribute("onchange", "ch");
			String value = tagAttributes.getAttribute("value", "v");
			final String onFocus = tagAttributes.getAttribute("onfocus", "of");
			final String onLoseFocus = tagAttributes.getAttribute("onlosefocus", "lf");
			final boolean encrypt = StringUtil.parseBoolean(tagAttributes.getAttribute("encrypt", "e"), false);
			final String dynamicEncryptText = tagAttributes.getAttribute("dynamicencrypt", "de");
			final String encMethodText = tagAttributes.getAttribute("enmethod", "et");
			int encMethod = -1;
			int dynamicEncrypt = -1;
			if (StringUtil.isNumeric(dynamicEncryptText))
			{
				dynamicEncrypt = Integer.parseInt(dynamicEncryptText);
			}
			if (StringUtil.isNumeric(encMethodText))
			{
				encMethod = Integer.parseInt(encMethodText);
			}
			if (value != null && value.indexOf("#system.") >= 0)
			{
				final String varName;
				if ((varName = value.substring(8)) != null)
				{
					final String varValue;
					if ((varValue = HsmlBrowser.getInstance().getVar(varName)) != null)
					{
						value = varValue;
					}
					else
					{
						value = "";
					}
				}
				else
				{
					value = "";
				}
			}
			if (dynamicEncrypt == 0 || dynamicEncrypt == 1)
			{
				value = encryptWithMode(value, dynamicEncrypt);
			}
			else if (encrypt)
			{
				value = this.encryptValue(value);
			}
			final ComboBox comboBox;
			(comboBox = new ComboBox(caption, "\u8bf7\u9009\u62e9", null, null, null)).encrypted = encrypt;
			comboBox.encryptMethod = encMethod;
			comboBox.dynamicEncrypt = dynamicEncrypt;
			comboBox.name = id;
			comboBox.paramName = paramName;
			if (list != null && list.getSize() > 0)
			{
				final String[] captions = new String[list.getSize()];
				final String[] values = new String[list.getSize()];
				for (int i = 0; i < list.getSize(); ++i)
				{
					Object item;
					if ((item = list.get(i)) instanceof Object[] && ((Object[]) item)[0].equals("option"))
					{
						captions[i] = (String) ((Object[]) item)[2];
						values[i] = (String) ((Object[]) item)[1];
					}
					else
					{
						captions[i] = "";
						values[i] = "";
					}
				}
				comboBox.setOptions(captions, values);
			}
			if (value != null)
			{
				comboBox.setValue(value);
			}
			comboBox.setProperty("on_change", onChange);
			comboBox.setProperty("on_focus", onFocus);
			comboBox.setProperty("on_lose_focus", onLoseFocus);
			comboBox.setListener(this.session);
			this.addItem(comboBox);
		}

	}

	/**
	 * End groups children whose itemType is 5, 1 or 4 into one LineGroup and drops the rest; every
	 * child is cast to FormItem, so only items belong inside. keytag "true" marks the group.
	 */
	private void handleNobr(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final String keyTag = this.popAttributes().getAttribute("keytag", null);
			final LineGroup lineGroup = new LineGroup();
			if (keyTag != null && keyTag.equals("true"))
			{
				lineGroup.keyTagged = true;
			}
			for (int i = 0; i < list.getSize(); ++i)
			{
				final FormItem formItem;
				if ((formItem = (FormItem) list.get(i)).itemType == 5 || formItem.itemType == 1
						|| formItem.itemType == 4)
				{
					lineGroup.add(formItem);
				}
			}
			this.addItem(lineGroup);
		}

	}

	/**
	 * End builds an ArrayHolder from its option children. Values and captions skip null parts, so
	 * both arrays can be shorter than the option count and out of step with each other, and images
	 * count only toward the emptiness check. No children, or options with no parts at all, add
	 * nothing.
	 */
	private void handleGridMenu(final boolean isStart)
	{
		if (isStart)
		{
			this.pushState(new ObjectList(), this.reader.getAttributes());
		}
		else
		{
			final ObjectList list = this.popContainer();
			final TagAttributes tagAttributes;
			final String id = (tagAttributes = this.popAttributes()).getAttribute("id", null);
			String defSel = tagAttributes.getAttribute("defsel", "ds");
			int selected = 0;
			if (defSel != null && StringUtil.isNumeric(defSel))
			{
				selected = Integer.parseInt(defSel);
			}
			String[] values = null;
			String[] captions = null;
			if (list != null && list.getSize() > 0)
			{
				final ObjectList imageList = new ObjectList();
				final ObjectList valueList = new ObjectList();
				final ObjectList captionList = new ObjectList();
				for (int i = 0; i < list.getSize(); ++i)
				{
					Object item;
					if ((item = list.get(i)) instanceof Object[] && ((Object[]) item)[0].equals("option"))
					{
						if (((Object[]) item)[3] != null)
						{
							imageList.add(((Object[]) item)[3]);
						}
						if (((Object[]) item)[1] != null)
						{
							valueList.add(((Object[]) item)[1]);
						}
						if (((Object[]) item)[2] != null)
						{
							captionList.add(((Object[]) item)[2]);
						}
					}
				}
				if (imageList.getSize() <= 0 && captionList.getSize() <= 0 && valueList.getSize() <= 0)
				{
					return;
				}
				if (valueList.getSize() > 0)
				{
					values = new String[valueList.getSize()];
					for (int j = 0; j < values.length; ++j)
					{
						values[j] = (String) valueList.get(j);
					}
				}
				if (captionList.getSize() > 0)
				{
					captions = new String[captionList.getSize()];
					for (int k = 0; k < captions.length; ++k)
					{
						captions[k] = (String) captionList.get(k);
					}
				}
				ArrayHolder gridMenu;
				(gridMenu = new ArrayHolder(captions, Styles.styleNormal)).name = id;
				// defsel is kept only from 0 to the child count minus one, counting all children;
				// defsel 7 with three options falls back to 0.
				if (selected < 0 || selected >= list.getSize())
				{
					selected = 0;
				}
				gridMenu.setSelectedIndex(selected);
				gridMenu.values = values;
				gridMenu.eventSink = this.session;
				this.addItem(gridMenu);
			}
		}

	}

	/**
	 * Each container start pushes here and its end must pop both stacks once, or later ends read
	 * another element's attributes.
	 */
	private void pushState(final ObjectList list, final TagAttributes attributes)
	{
		this.containerStack.add(list);
		this.attrStack.add(attributes);
	}

	/**
	 * With no open container, as before body or tabbody starts, the item is dropped; null is
	 * ignored.
	 */
	private void addItem(final Object value)
	{
		if (value == null || this.containerStack.getSize() <= 0)
		{
			return;
		}
		((ObjectList) this.containerStack.getLast()).add(value);
		// editable items also belong to every enclosing form
		if (value instanceof Editable && this.fieldStack.getSize() > 0)
		{
			for (int i = 0; i < this.fieldStack.getSize(); ++i)
			{
				final FormField formField = (FormField) this.fieldStack.get(i);
				final FormItem formItem = (FormItem) value;
				if (formField.items != null && formItem != null)
				{
					formField.items.add(formItem);
				}
			}
		}
	}

	/**
	 * Returns null on an empty stack.
	 */
	private ObjectList popContainer()
	{
		if (this.containerStack.getSize() > 0)
		{
			final ObjectList list = (ObjectList) this.containerStack.getLast();
			this.containerStack.removeAt(this.containerStack.getSize() - 1);
			return list;
		}
		return null;
	}

	private TagAttributes popAttributes()
	{
		if (this.attrStack.getSize() > 0)
		{
			final TagAttributes attributes = (TagAttributes) this.attrStack.getLast();
			this.attrStack.removeAt(this.attrStack.getSize() - 1);
			return attributes;
		}
		return null;
	}

	/**
	 * Null gives 0; longer strings are cut to six characters, so "FF5252AA" reads as 0xFF5252.
	 * Non-hex text throws NumberFormatException.
	 */
	private static int parseHexColor(String s)
	{
		if (s == null)
		{
			return 0;
		}
		if (s.length() > 6)
		{
			s = s.substring(0, 6);
		}
		return Integer.parseInt(s, 16);
	}

	/**
	 * "alignright" gives RIGHT, "aligncenter" HCENTER, and anything else, null included, LEFT.
	 */
	private static int alignFromString(final String align)
	{
		int alignment = Graphics.LEFT;
		if (align == null)
		{
			return Graphics.LEFT;
		}
		String s = "";
		if (align.equals("alignleft"))
		{
			s = "left";
		}
		else if (align.equals("alignright"))
		{
			s = "right";
		}
		else if (align.equals("aligncenter"))
		{
			s = "center";
		}
		if (s.equals("right"))
		{
			alignment = Graphics.RIGHT;
		}
		else if (s.equals("center"))
		{
			alignment = Graphics.HCENTER;
		}
		return alignment;
	}

	/**
	 * Maps class names to six-digit hex colors; any name not listed gives "ffffff". The name must
	 * not be null.
	 */
	private static String colorFromName(final String s)
	{
		if (s.equals("fcr"))
		{
			return "FF5252";
		}
		if (s.equals("fcw"))
		{
			return "FFFFFF";
		}
		if (s.equals("fcg"))
		{
			return "52FF52";
		}
		if (s.equals("fcy"))
		{
			return "FFFF52";
		}
		if (s.equals("fcsg"))
		{
			return "52FFFF";
		}
		if (s.equals("fcy1"))
		{
			return "FFFFFF";
		}
		if (s.equals("table1"))
		{
			return "FFFF00";
		}
		if (s.equals("table2"))
		{
			return "FFFFFF";
		}
		if (s.equals("table"))
		{
			return "FFFFFF";
		}
		return "ffffff";
	}

	/**
	 * Static accessors that hand code holding a parser its command entries and its browser.
	 */
	static ObjectList getCommandList(final PageParser pageParser)
	{
		return pageParser.commandList;
	}

	static HsmlBrowser getSession(final PageParser pageParser)
	{
		return pageParser.session;
	}
}
