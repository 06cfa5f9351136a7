/*
 * Acts as the single controller of a markup-page browser on a MIDP device. It loads settings from
 * a bundled config resource and a record store, turns page links into absolute URLs using
 * colon-separated host descriptors, and parses local pages at once. HTTP requests are queued on a
 * worker thread. Pages are kept in a short back history, and the script-like action strings that
 * page events carry are interpreted here. Settings live in two hashtables that share their entry
 * arrays, and session traffic counters live in a third. The expected order is create() once, which
 * starts both threads and loads configuration, then connect() for the first page, then exit() to
 * persist counters and stop the threads.
 */
package unnamed;

import com.wellebex.me.midlet.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Implements the selection, event, key-filter and command callbacks, so screens, choice groups and
 * dialogs all report back into this one object, which then runs the page's action strings.
 */
public final class Browser implements SelectionListener, EventListener, IndexFilter, CommandListener
{
    public static String encoding = "UTF-8";
    /**
     * Filled by loadConfig from the sys-encrypt-sn setting once stored or default settings are in
     * place.
     */
    public static String encryptSn = null;
    public static String defaultEncryptSn = "20081229";
    /**
     * Base name of the record store; the store actually opened is this name plus "param", for
     * example "defrmsparam". loadConfigFile overwrites it when the config resource names a
     * cli-rmsfilename.
     */
    private String rmsFileName = "defrms";
    /**
     * Key of the active code group: lookups of sys-stockcode and sys-fundcode return the list
     * stored under this group, and every delete action in this class passes it as the group.
     */
    public String currentGroup = "defaul";
    /**
     * Maps "host:port" to the session string a parsed page supplied; loadWithTag splices it into
     * later URLs for the same host and port as a ";session" path parameter.
     */
    private Hashtable sessionCookies = new Hashtable();
    private Parser midlet;
    private Command backCommand = new Command("返回", Command.BACK, 1);
    private Command exitCommand = new Command("退出", Command.BACK, 1);
    private Command cancelCommand = new Command("取消", Command.BACK, 1);
    /**
     * Back history of PageData; entry 0 is kept as the home page when pushPage trims the vector,
     * and gohome/back actions index into it from the end.
     */
    private Vector history = new Vector(6);
    public PageData currentPage;
    public static boolean awaitingFirstPage = true;
    private HttpWorkerThread downloader;
    /**
     * PendingRequest records for requests handed to the worker; a "new" request evicts queued
     * "refresh" records, and event code 7 clears the whole vector.
     */
    private Vector pendingRequests = new Vector();
    private static Browser instance;
    private TaskScheduler scheduler = new TaskScheduler();
    /**
     * Maps a fresh Object key to the page a scheduled refresh belongs to, so the refresh listener
     * can find the page when its task fires.
     */
    private Hashtable refreshPages = new Hashtable();
    private ProgressCanvas splash = null;
    /**
     * Set by connect and cleared by the first page pushPage shows, which is when the splash is
     * stopped and the display switched to the page.
     */
    private boolean splashPending = false;
    private String[] pendingHosts = null;
    private Command switchCommand = new Command("切换", Command.ITEM, 9);
    /**
     * Set when a confirm dialog is shown; the dialog classes read and reset it.
     */
    public boolean confirmOpen = false;
    public boolean quickInputOpen = false;
    /**
     * Table and key column that deleteStocks remembers, so the later localdelstock action removes
     * rows from the table the user started from.
     */
    private TableItem currentTable = null;
    private String currentTableKey = null;
    /**
     * Settings that lookups read; each value is an Object[4] whose slot 0 is the key and slot 1
     * the value.
     */
    private Hashtable rmsEntries = new Hashtable();
    /**
     * Settings that saveRms writes. When a key is in both tables they hold the same array, so
     * changing slot 1 of an existing entry is seen by lookups at once even when it was saved with
     * applyNow false.
     */
    private Hashtable rmsSaveEntries = new Hashtable();
    /**
     * Session-only values, chiefly the byte counters brw_up and brw_down, which exit adds into the
     * persistent sys-sentcounth and sys-recvcounth settings.
     */
    private Hashtable runtimeValues = new Hashtable();
    /**
     * Group name to comma-terminated code list, for example "g1" to "a,b,"; fundCodes below has
     * the same shape.
     */
    private Hashtable stockCodes = new Hashtable();
    private Hashtable fundCodes = new Hashtable();

    /**
     * Publishes the instance before starting the download and scheduler threads and before loading
     * configuration, so anything reached during setup can already call getInstance.
     */
    private Browser(ProgressCanvas p)
    {
        this.midlet = Parser.instance;
        instance = this;
        this.splash = p;
        this.downloader = new HttpWorkerThread();
        this.downloader.start();
        this.scheduler = new TaskScheduler();
        this.scheduler.start();
        this.loadConfig();
    }

    /**
     * Lazy singleton: only the first call builds the browser and keeps the splash; later calls
     * return the existing instance and ignore their argument.
     */
    public static Browser create(ProgressCanvas splash)
    {
        if (instance == null)
        {
            instance = new Browser(splash);
        }

        return instance;
    }

    public static Browser getInstance()
    {
        return instance;
    }

    /**
     * Loads configuration in a fixed order: the bundled config resource first, then the persisted
     * settings, then the bundled values and defaults only when the store lacks the first-run
     * marker.
     */
    private void loadConfig()
    {
        AppContext.display = Parser.display;
        // Reading the resource first also updates rmsFileName when the config names one, before
        // the store is opened below.
        String[] config = this.loadConfigFile();
        RecordStoreHelper store = new RecordStoreHelper();
        // The settings tables are still empty during construction, so this lookup returns null and
        // the name comes from rmsFileName.
        String fileName = this.lookupSetting("cli-rmsfilename", true);

        if (fileName == null)
        {
            fileName = this.rmsFileName;
        }

        store.open(fileName + "param");

        try
        {
            // Record 1 holds an int count followed by that many writeUTF key/value pairs, the
            // layout saveRms writes; slots 2 and 3 of each entry are left null.
            if (store.getRecordCount() > 0)
            {
                byte[] data = store.readRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                int numRec = dataIn.readInt();

                for (int i = 0; i < numRec; ++i)
                {
                    Object[] entry = new Object[4];
                    entry[0] = dataIn.readUTF();
                    entry[1] = dataIn.readUTF();
                    // The same array goes into both tables, so a later in-place update of slot 1
                    // changes both at once.
                    this.rmsEntries.put(entry[0], entry);
                    this.rmsSaveEntries.put(entry[0], entry);
                }
            }
        }
        catch (Exception e)
        {
        }

        store.close();
        // Parses the stored sys-stockcode and sys-fundcode strings into the per-group tables; it
        // must run after the store is read.
        this.loadStockCodes();
        // A missing marker means the store is new or was cleared, so the bundled config and
        // defaults are written; otherwise stored values win and the config file is not applied
        // again.
        String browseTag = this.lookupSetting("browse-tag@rms", true);

        if (browseTag == null)
        {
            this.setSetting("browse-tag@rms", "init", true);

            // The config array holds key/value pairs at indexes 2i and 2i+1; blank lines leave
            // both slots null, and applySetting skips them.
            for (int i = 0; i < config.length / 2; ++i)
            {
                this.applySetting(config[i << 1], config[(i << 1) + 1]);
            }

            this.initDefaults();
        }

        encryptSn = this.lookupSetting("sys-encrypt-sn", true);
        String kLineType = this.lookupSetting("cli-kline", true);

        // Setting cli-kline to "out" turns off both the stock and the K-line screens through their
        // static flags.
        if ((kLineType != null) && kLineType.equals("out"))
        {
            StockScreen.enabled = false;
            KLineScreen.enabled = false;
        }
    }

    /**
     * Drops references and stops both worker threads; unlike exit it neither folds traffic
     * counters into settings nor saves the record store.
     */
    public final void destroy()
    {
        this.midlet = null;
        this.currentPage = null;
        this.currentTable = null;
        instance = null;
        this.splash = null;

        if (this.downloader != null)
        {
            this.downloader.shutdown();
            this.downloader = null;
        }

        this.pendingRequests = null;

        if (this.scheduler != null)
        {
            this.scheduler.shutdown();
            this.scheduler = null;
        }

        this.refreshPages = null;
    }

    /**
     * Returns the current host descriptor split on ':' (index 0 host, 1 port, 3 caption, 4 path
     * prefix). When sys-curhost is empty, a candidate is taken from the cm, ct and uni lists in
     * that order.
     */
    private String[] resolveHosts()
    {
        String host = this.lookupSetting("sys-curhost", true);
        String[] candidates;

        if ((host == null) || (host.length() <= 0))
        {
            if ((candidates = TextUtil.split(",", this.lookupSetting("sys-cm-iplist", true))) != null)
            {
                // TextUtil.pickIndex is given the range 0..length-1 of the comma-separated
                // candidate list.
                host = candidates[TextUtil.pickIndex(0, candidates.length - 1)];
            }

            if (host == null)
            {
                if ((candidates = TextUtil.split(",", this.lookupSetting("sys-ct-iplist", true))) != null)
                {
                    host = candidates[TextUtil.pickIndex(0, candidates.length - 1)];
                }
            }

            if (host == null)
            {
                if ((candidates = TextUtil.split(",", this.lookupSetting("sys-uni-iplist", true))) != null)
                {
                    host = candidates[TextUtil.pickIndex(0, candidates.length - 1)];
                }
            }

            if (host != null)
            {
                // Storing the pick as sys-last-choice also stores it as sys-curhost (see
                // setSetting), so later calls take the first branch and keep the same host.
                this.setSetting("sys-last-choice", host, true);
            }
        }

        return TextUtil.split(":", host);
    }

    /**
     * Starts the first page: sys-initpath is preferred and sys-index is used otherwise. The splash
     * status shows the connection type and, when the descriptor has one, the host caption.
     */
    public final void connect()
    {
        this.splashPending = true;
        String index = this.lookupSetting("sys-initpath", true);

        if ((index != null) && (!index.equals("")))
        {
            // Resolving here also pins the host in settings; the status lines below read part 3,
            // so descriptors need at least four parts.
            String[] hosts = this.resolveHosts();

            if (this.splash != null)
            {
                if (this.lookupSetting("sys-connecttype", true).equals("net"))
                {
                    if ((hosts[3] != null) && (hosts[3].length() > 0))
                    {
                        this.splash.status = "net尝试(" + hosts[3] + ")...";
                    }
                    else
                    {
                        this.splash.status = "net尝试...";
                    }
                }
                else if (this.lookupSetting("sys-connecttype", true).equals("wap"))
                {
                    if ((hosts[3] != null) && (hosts[3].length() > 0))
                    {
                        this.splash.status = "wap尝试(" + hosts[3] + ")...";
                    }
                    else
                    {
                        this.splash.status = "wap尝试...";
                    }
                }
            }

            // navigateNew loads with mode "new" and shows the cancel command on any current
            // screen.
            this.navigateNew(index);
        }
        else
        {
            String path = this.lookupSetting("sys-index", true);
            this.navigateNew(path);
        }
    }

    /**
     * Reads the bundled key/value config and returns it as a flat array of pairs. The read is
     * capped at 10000 bytes, or at cli-buffersize when that is set.
     */
    private String[] loadConfigFile()
    {
        String path = "file://config.j2me";
        byte[] data = null;

        try
        {
            byte[] loaded = null;

            if ((path != null) && (path.trim().length() > 0))
            {
                String resolved = this.resolveUrl(path);

                if (resolved.startsWith("file://"))
                {
                    if (this.lookupSetting("cli-buffersize", true) == null)
                    {
                        loaded = TextUtil.readBytes(TextUtil.openResource(resolved), 10000);
                    }
                    else
                    {
                        loaded = TextUtil.readBytes(TextUtil.openResource(resolved), Integer.parseInt(this.lookupSetting("cli-buffersize", true)));
                    }
                }
            }

            data = loaded;
        }
        catch (Exception e)
        {
        }

        // When nothing was read, path still holds the resource URL and is parsed below as a single
        // line.
        if ((data != null) && (data.length > 0))
        {
            try
            {
                path = new String(data, "UTF-8");
            }
            catch (Exception e)
            {
            }
        }

        String[] lines = null;

        if ((lines = TextUtil.split("\n", path)) == null)
        {
            return null;
        }
        else
        {
            // The output is twice the line count, so line i lands at 2i and 2i+1 whether or not
            // earlier lines were blank.
            String[] result = new String[lines.length << 1];

            for (int i = 0; i < lines.length; ++i)
            {
                if ((lines[i] != null) && (lines[i].trim().length() > 0))
                {
                    // Only the first ':' separates key and value, so values may hold colons:
                    // "sys-curhost: h:80:x:Main:/app:/i" gives key "sys-curhost" and value
                    // "h:80:x:Main:/app:/i".
                    String key = lines[i].substring(0, lines[i].indexOf(":")).trim();
                    String value = lines[i].substring(lines[i].indexOf(":") + 1).trim();
                    // Clears the consumed line.
                    lines[i] = null;
                    result[i << 1] = key;
                    result[(i << 1) + 1] = value;

                    // Captured at once so loadConfig can open the named store before any settings
                    // are applied.
                    if (key.equals("cli-rmsfilename"))
                    {
                        this.rmsFileName = value.trim();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns null for a null or empty key and turns any exception from System.getProperty into
     * null, so the probing in initDefaults can go on to the next name.
     */
    private static String getSystemProperty(String key)
    {
        if ((key == null) || (key.equals("")))
        {
            return null;
        }
        else
        {
            String value = null;

            try
            {
                value = System.getProperty(key);
            }
            catch (Exception e)
            {
            }

            return value;
        }
    }

    /**
     * Fills only settings that are still missing. Device identifiers are probed under several
     * property names in turn, and any missing or non-numeric result is replaced by a fixed numeric
     * placeholder.
     */
    private void initDefaults()
    {
        String sys;

        if (this.lookupSetting("var-imei", true) == null)
        {
            sys = getSystemProperty("imei");

            if (sys == null)
            {
                sys = getSystemProperty("IMEI");
            }

            if (sys == null)
            {
                sys = getSystemProperty("phone.imei");
            }

            if (sys == null)
            {
                sys = getSystemProperty("com.nokia.mid.imei");
            }

            if (sys == null)
            {
                sys = getSystemProperty("microedition.imei");
            }

            if (sys == null)
            {
                sys = "0000";
            }
            else if (!TextUtil.isNumeric(sys))
            {
                sys = "0000";
            }

            this.setSetting("var-imei", sys, true);
        }

        if (this.lookupSetting("var-imsi", true) == null)
        {
            sys = getSystemProperty("imsi");

            if (sys == null)
            {
                sys = getSystemProperty("IMSI");
            }

            if (sys == null)
            {
                sys = getSystemProperty("phone.imsi");
            }

            if (sys == null)
            {
                sys = getSystemProperty("microedition.imsi");
            }

            if (sys == null)
            {
                sys = "1111";
            }
            else if (!TextUtil.isNumeric(sys))
            {
                sys = "1111";
            }

            this.setSetting("var-imsi", sys, true);
        }

        if (this.lookupSetting("cli-buffersize", true) == null)
        {
            this.setSetting("cli-buffersize", "30000", true);
        }

        if (this.lookupSetting("sys-index", true) == null)
        {
            this.setSetting("sys-index", "file://index.hsml", true);
        }

        if (this.lookupSetting("sys-version", true) == null)
        {
            this.setSetting("sys-version", "v1.0.0", true);
        }

        // Session upload counter starts at zero; the persistent total lives in sys-sentcounth.
        this.setRuntimeValue("brw_up", "0");

        if (this.lookupSetting("sys-sentcounth", true) == null)
        {
            this.setSetting("sys-sentcounth", "0", true);
        }

        // Session download counter starts at zero; the persistent total lives in sys-recvcounth.
        this.setRuntimeValue("brw_down", "0");

        if (this.lookupSetting("sys-recvcounth", true) == null)
        {
            this.setSetting("sys-recvcounth", "0", true);
        }

        if (this.lookupSetting("sys-connecttype", true) == null)
        {
            this.setSetting("sys-connecttype", "net", true);
        }

        if (this.lookupSetting("cli-rmsfilename", true) == null)
        {
            this.setSetting("cli-rmsfilename", "defrms", true);
        }

        if (this.lookupSetting("sys-client", true) == null)
        {
            this.setSetting("sys-client", "k128", true);
        }

        if (this.lookupSetting("sys-encrypt-sn", true) == null)
        {
            this.setSetting("sys-encrypt-sn", "20081229", true);
        }
    }

    /**
     * Stores one config pair; null keys or values are ignored, and a few keys are normalised or
     * trigger follow-up work.
     */
    private void applySetting(String key, String val)
    {
        if ((key != null) && (val != null))
        {
            if (key.equals("sys-connecttype"))
            {
                // Any value containing "wap" in any letter case becomes "wap", for example
                // "WAP-gateway"; everything else, such as "direct", becomes "net". sendRequest
                // only knows these two.
                String lower = val.toLowerCase();

                if (lower.indexOf("wap") >= 0)
                {
                    this.setSetting("sys-connecttype", "wap", true);
                }
                else
                {
                    this.setSetting("sys-connecttype", "net", true);
                }
            }
            else if (key.equals("sys-stockcode"))
            {
                this.setSetting("sys-stockcode", val, true);
                // Re-parses the group tables so the new code string is used at once.
                this.loadStockCodes();
            }
            else if (key.equals("sys-fundcode"))
            {
                this.setSetting("sys-fundcode", val, true);
                this.loadStockCodes();
            }
            else
            {
                this.setSetting(key, val, true);
            }
        }
    }

    /**
     * A choice group runs its onChange action with its own name replaced by the URL-encoded
     * selected value; other components run their on_change property as a plain action.
     */
    public final void onSelect(Component item)
    {
        if (item instanceof ChoiceGroup)
        {
            ChoiceGroup choice = (ChoiceGroup)item;

            if (choice.onChange != null)
            {
                this.handleForwardSubmit(choice.onChange, choice.getName(), choice.getSelectedValue());
            }

            return;
        }

        String onChange;

        if ((onChange = (String)item.getProperty("on_change")) != null)
        {
            this.handleAction(onChange);
        }
    }

    /**
     * Dispatches UI events by code: 1 option chosen, 2 click, 3 focus, 4 focus lost, 5 and 6
     * screen load/unload, 7 cancel, 8 and 9 table paging, 10 table cell, 23 tab change. Payloads
     * without the expected type are ignored.
     */
    public final void onEvent(EventMessage event)
    {
        if ((event != null) && (event.payload != null))
        {
            if (event.code == 0)
            {
                System.out.println("event GENERAL.....");
            }
            else if (event.code == 1)
            {
                if (event.payload instanceof OptionList)
                {
                    OptionList list = (OptionList)event.payload;

                    if ((list.options != null) && (list.selectedIndex < list.options.length))
                    {
                        this.handleAction(list.options[list.selectedIndex]);
                    }
                }
            }
            else if (event.code == 2)
            {
                // handleAction ignores a null property, so a component without on_click only
                // follows its link.
                this.handleAction(((Component)event.payload).getProperty("on_click"));

                // Source type 1 marks a component whose "link" property is opened as a new page
                // after its click action runs.
                if (event.sourceType == 1)
                {
                    this.navigateNew((String)((Component)event.payload).getProperty("link"));
                }
            }
            else if (event.code == 3)
            {
                Object action = ((Component)event.payload).getProperty("on_focus");

                if (event.payload instanceof Selectable)
                {
                    Selectable field = (Selectable)event.payload;

                    try
                    {
                        // Focusing a selectable control substitutes its current value into
                        // forward/update commands before running the action.
                        this.handleForwardSubmit(action, field.getName(), field.getSelectedValue());
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                else
                {
                    this.handleAction(action);
                }
            }
            else if (event.code == 4)
            {
                Object action = ((Component)event.payload).getProperty("on_lose_focus");

                if (event.payload instanceof Selectable)
                {
                    Selectable field = (Selectable)event.payload;

                    try
                    {
                        this.handleForwardSubmit(action, field.getName(), field.getSelectedValue());
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                else if (event.payload instanceof Component)
                {
                    this.handleAction(action);
                }
            }
            else if (event.code == 5)
            {
                if (event.payload instanceof ScreenCanvas)
                {
                    this.handleAction(((ScreenCanvas)event.payload).loadAction);
                }
            }
            else if (event.code == 6)
            {
                if (event.payload instanceof ScreenCanvas)
                {
                    this.handleAction(((ScreenCanvas)event.payload).unloadAction);
                }
            }
            else if (event.code == 7)
            {
                // Cancel removes the cancel command and drops every pending request record; this
                // branch does not touch the worker's queue.
                if ((this.currentPage != null) && (this.currentPage.screen != null))
                {
                    this.currentPage.screen.removeCommand(this.cancelCommand);
                }

                if (this.pendingRequests != null)
                {
                    this.pendingRequests.removeAllElements();
                }
            }
            else if (event.code == 8)
            {
                if (event.payload instanceof TableItem)
                {
                    this.handleAction(((Component)event.payload).getProperty("up_page"));
                }
            }
            else if (event.code == 9)
            {
                this.handleAction(((Component)event.payload).getProperty("down_page"));
            }
            else if (event.code == 10)
            {
                if (event.payload instanceof TableItem)
                {
                    TableItem table = (TableItem)event.payload;
                    int row = table.getSelectedRow();
                    int column = table.getSelectedColumn();
                    Object cellAction;

                    // Cell actions are stored under "table<row>,<column>", so row 2 column 3 looks
                    // up "table2,3"; the row-wide action under "table2,-1" runs after it.
                    if ((cellAction = table.getProperty(new StringBuffer().append("table").append(row).append(",").append(column).toString())) != null)
                    {
                        this.handleAction(cellAction);
                    }

                    Object rowAction;

                    if ((rowAction = table.getProperty(new StringBuffer().append("table").append(row).append(",-1").toString())) != null)
                    {
                        this.handleAction(rowAction);
                    }
                }
            }
            else
            {
                int activeIndex;

                // A tabbed screen carries one action per page, and the one at the active index
                // runs; an index below zero runs nothing.
                if ((event.code == 23) && (event.payload instanceof TabbedScreen) && ((activeIndex = ((TabbedScreen)event.payload).getActiveIndex()) >= 0) && (((TabbedScreen)event.payload).pageActions != null))
                {
                    this.handleAction(((TabbedScreen)event.payload).pageActions[activeIndex]);
                }
            }
        }
    }

    private void navigateNew(String url)
    {
        this.navigate(url, null, "new");
    }

    private void navigate(String url, byte[] postData, String mode)
    {
        this.load(url, postData, true, mode);
    }

    public final void load(String path, byte[] postData, boolean showCancel, String mode)
    {
        if ((path != null) && (path.trim().length() > 0))
        {
            if (this.currentPage != null)
            {
                this.currentPage.needsRefresh = false;
            }

            // Clearing tasks before loading keeps a pending refresh of the old page from replacing
            // the new one.
            this.scheduler.clearTasks();
            String url = this.resolveUrl(path);

            if (showCancel)
            {
                if ((this.currentPage != null) && (this.currentPage.screen != null))
                {
                    // The transition and cancel command give the user a way to abandon the load
                    // while it runs.
                    this.currentPage.screen.beginTransition(this);
                    this.currentPage.screen.addCommand(this.cancelCommand);
                }
            }

            if (url.startsWith("file://"))
            {
                try
                {
                    HtmlPageParser pageParser = new HtmlPageParser();
                    PageData page;

                    if ((page = this.buildPage(pageParser, TextUtil.openResource(url), url, null)) != null)
                    {
                        if (pageParser.pageBase != null)
                        {
                            page.host = pageParser.pageBase;
                        }
                        else if ((this.pendingHosts != null) && (this.pendingHosts.length > 0))
                        {
                            // Rebuilds the descriptor in the same six-part colon format that
                            // sys-curhost uses, so resolveUrl can split it again.
                            page.host = new StringBuffer().append(this.pendingHosts[0]).append(":").append(this.pendingHosts[1]).append(":").append(this.pendingHosts[2]).append(":").append(this.pendingHosts[3]).append(":").append(this.pendingHosts[4]).append(":").append(this.pendingHosts[5]).toString();
                            this.pendingHosts = null;
                        }
                        else if ((this.currentPage != null) && (this.currentPage.host != null) && (this.currentPage.host.length() > 0))
                        {
                            page.host = this.currentPage.host;
                        }
                        else
                        {
                            page.host = this.lookupSetting("sys-curhost", true);
                        }
                    }

                    if (page != null)
                    {
                        // Only "new" mode adds to the history; other modes replace the last entry.
                        this.pushPage(page, mode.equals("new"));
                    }

                    pageParser.release();
                }
                catch (Exception e)
                {
                    return;
                }
            }
            else
            {
                if (url.startsWith("http://"))
                {
                    this.loadWithFragment(url, postData, showCancel, mode);
                    return;
                }

                if (url.startsWith("hsml://"))
                {
                    String[] hostParts;

                    // Any other part count, including a path holding ':', aborts the load.
                    if (((hostParts = TextUtil.split(":", url.substring(7))) == null) || (hostParts.length != 6))
                    {
                        return;
                    }

                    this.pendingHosts = hostParts;
                    this.loadWithFragment(new StringBuffer().append("http://").append(hostParts[0]).append(":").append(hostParts[1]).append(hostParts[5]).toString(), postData, showCancel, mode);
                }
            }
        }
    }

    /**
     * Strips an '#' fragment that carries directives before the request is queued: confirm= opens
     * a dialog first, and system.key substitutes settings into the URL. When the URL has a '?', a
     * query found inside the fragment is kept.
     */
    private void loadWithFragment(String url, byte[] postData, boolean showCancel, String mode)
    {
        if (url.indexOf("#") > 0)
        {
            String target;

            if (url.indexOf("?") > 0)
            {
                String base = url.substring(0, url.indexOf("#"));
                String fragment = url.substring(url.indexOf("#"));
                String query;

                if (fragment.indexOf("?") > 0)
                {
                    query = fragment.substring(fragment.indexOf("?"));
                }
                else if (fragment.indexOf("&") > 0)
                {
                    query = fragment.substring(fragment.indexOf("&"));
                }
                else
                {
                    query = "";
                }

                target = new StringBuffer().append(base).append(query).toString();
            }
            else
            {
                target = url.substring(0, url.indexOf("#"));
            }

            String option;

            // Directives are searched only after the '#', so the word in an ordinary path does not
            // trigger them.
            if (url.indexOf("confirm", url.indexOf("#")) > 0)
            {
                // The dialog text runs from after "confirm=" up to the next '?' or '&'.
                option = url.substring(url.indexOf("confirm=") + 8);

                if (option.indexOf("?") > 0)
                {
                    option = option.substring(0, option.indexOf("?"));
                }
                else if (option.indexOf("&") > 0)
                {
                    option = option.substring(0, option.indexOf("&"));
                }

                // The dialog holds everything needed to continue, including the original URL as
                // the tag. Loading resumes only if the user confirms, and it needs a current page
                // to show over.
                BackScreen dialog = new ConfirmDialog(this, "确认提示", option, null, target, postData, showCancel, mode, url);
                dialog.addCommand(new Command("确定", Command.OK, 1));
                dialog.addCommand(new Command("返回", Command.BACK, 1));
                BackScreen.show(Parser.display, dialog, this.currentPage.screen);
            }
            else if (url.indexOf("system", url.indexOf("#")) > 0)
            {
                // Continuing the example, the directive cut at '?' is "system.sys-client"; several
                // keys may be joined with ';'.
                option = url.substring(url.indexOf("system."));

                if (option.indexOf("?") > 0)
                {
                    option = option.substring(0, option.indexOf("?"));
                }
                else if (option.indexOf("&") > 0)
                {
                    option = option.substring(0, option.indexOf("&"));
                }

                String[] keys = TextUtil.split(";", option);
                String value = target;

                for (int i = 0; i < keys.length; ++i)
                {
                    if ((keys[i] != null) && (keys[i].indexOf("system.") >= 0))
                    {
                        String key = keys[i].substring(7);
                        value = TextUtil.replace(value, key, this.lookupSetting(key, true));
                    }
                }

                this.loadWithTag(value, postData, showCancel, mode, url);
            }
            else
            {
                this.loadWithTag(target, postData, showCancel, mode, url);
            }
        }
        else
        {
            this.loadWithTag(url, postData, showCancel, mode, url);
        }
    }

    /**
     * Applies the per-host session string and current-page parameters to the URL, then queues it
     * with a PageResponseHandler; the tag is the URL as first requested.
     */
    private void loadWithTag(String url, byte[] postData, boolean showCancel, String mode, String tag)
    {
        Url parsed = new Url(url);
        String session = (String)this.sessionCookies.get(new StringBuffer().append(parsed.host).append(":").append(parsed.port).toString());
        String target = url;

        if (session != null)
        {
            String query = null;

            if (url.indexOf("?") >= 0)
            {
                target = url.substring(0, url.indexOf("?"));
                query = url.substring(url.indexOf("?"));
            }
            else
            {
                target = url;
            }

            if (target.indexOf("=") < 0)
            {
                target = new StringBuffer().append(target).append(";").append(session).toString();
            }

            if (query != null)
            {
                target = new StringBuffer().append(target).append(query).toString();
            }
        }

        // Each key of the current page's params that appears in the URL is replaced by its value,
        // letting pages template their links.
        if ((this.currentPage != null) && (this.currentPage.params != null) && (this.currentPage.params.size() > 0))
        {
            Enumeration keys = this.currentPage.params.keys();

            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                target = TextUtil.replace(target, key, (String)this.currentPage.params.get(key));
            }
        }

        if (this.currentPage != null)
        {
            this.currentPage.needsRefresh = false;
        }

        // A dangling '?' left by an empty query is dropped.
        if (target.endsWith("?"))
        {
            target = target.substring(0, target.length() - 1);
        }

        this.sendRequest(mode, target, postData, showCancel, new PageResponseHandler(this), tag);
    }

    /**
     * Builds a request and hands it to the download thread according to the mode, then adds the
     * URL and body lengths to the session upload counter. A null mode or one other than
     * new/update/refresh/file sends nothing.
     */
    public final void sendRequest(String action, String url, byte[] data, boolean showCancel, ResponseCallback callback, String tag)
    {
        // Each request gets its own lock object; the request and its callback hold it.
        Object lock = new Object();
        Hashtable headers = new Hashtable();
        headers.put("Connection", "keep-alive");
        headers.put("Accept", "application/octet-stream, */*");
        String proxy = null;

        // sys-connecttype must be set here; initDefaults writes "net" when it is missing.
        if (this.lookupSetting("sys-connecttype", true).equals("net"))
        {
            proxy = null;
        }
        else if (this.lookupSetting("sys-connecttype", true).equals("wap"))
        {
            String ctList = this.lookupSetting("sys-ct-iplist", true);
            String curHost = this.lookupSetting("sys-curhost", true);
            String wapProxy = this.lookupSetting("sys-wapproxy", true);
            // In wap mode an explicit sys-wapproxy wins; otherwise one of two fixed gateways is
            // picked by whether the current host appears in the ct list.
            proxy = wapProxy != null ? wapProxy : (ctList != null) && (ctList.indexOf(curHost) >= 0) ? "http://10.0.0.200:80" : "http://10.0.0.172:80";
        }

        Request req = new Request(new Url(url), headers, data, proxy, callback, lock, tag);

        if (action != null)
        {
            if (action.equals("new"))
            {
                int size = this.pendingRequests.size();
                PendingRequest pending = null;

                // A new page cancels queued refreshes both here and in the worker; decrementing i
                // and size after a removal keeps the loop on the element that moved into place.
                for (int i = 0; i < size; ++i)
                {
                    if ((pending = (PendingRequest)this.pendingRequests.elementAt(i)).action.equals("refresh"))
                    {
                        this.pendingRequests.removeElementAt(i);
                        this.downloader.dequeue(pending.request);
                        --size;
                        --i;
                    }
                }

                this.pendingRequests.addElement(new PendingRequest(this, action, req, showCancel));
                this.downloader.enqueue(req);
            }
            else
            {
                if (!action.equals("update") && !action.equals("refresh") && !action.equals("file"))
                {
                    return;
                }

                this.pendingRequests.addElement(new PendingRequest(this, action, req, showCancel));
                this.downloader.enqueue(req);
            }

            // Bytes are counted when the request is queued: with "100" stored, a 30-character URL
            // and a 20-byte body the counter becomes "150".
            int sent = 0;
            String prev = this.getRuntimeValue("brw_up", false);

            if ((prev != null) && (TextUtil.isNumeric(prev)))
            {
                sent += Integer.parseInt(prev);
            }

            sent += url.length();

            if (data != null)
            {
                sent += data.length;
            }

            this.setRuntimeValue("brw_up", new StringBuffer().append("").append(sent).toString());
        }
    }

    /**
     * Turns a page link into an absolute URL against the current page's host descriptor, or the
     * configured one when there is no page. Paths containing ':' (any scheme) are returned
     * unchanged.
     */
    private String resolveUrl(String path)
    {
        if (path == null)
        {
            return null;
        }
        else
        {
            String[] hostParts = null;

            if ((this.currentPage != null) && (this.currentPage.host != null))
            {
                hostParts = TextUtil.split(":", this.currentPage.host);
            }
            else
            {
                hostParts = this.resolveHosts();
            }

            if (path.startsWith("/"))
            {
                path = new StringBuffer().append("http://").append(hostParts[0]).append(":").append(hostParts[1]).append(path).toString();
            }
            else if (path.startsWith("./"))
            {
                // "./x" keeps the current page's directory and appends "/x"; substring(1) leaves
                // the slash. This needs a current page.
                path = new StringBuffer().append(this.currentPage.url.substring(0, this.currentPage.url.lastIndexOf('/'))).append(path.substring(1)).toString();
            }
            else if (path.startsWith("../"))
            {
                String baseUrl = this.currentPage.url;
                // The cut point is where TextUtil.indexOfChar reports '/' for a count one higher
                // than the number of "../" prefixes; only the part of the path from its last '/'
                // is appended.
                int cut = TextUtil.indexOfChar(baseUrl, '/', TextUtil.countOccurrences(path, "../") + 1);
                path = new StringBuffer().append(baseUrl.substring(0, cut)).append(path.substring(path.lastIndexOf('/'))).toString();
            }
            else if (path.indexOf(':') < 0)
            {
                if ((this.currentPage != null) && (this.currentPage.url != null) && (!this.currentPage.url.startsWith("file://")))
                {
                    if (this.currentPage.url.startsWith("http://"))
                    {
                        Url current = new Url(this.currentPage.url);

                        if (current.host.equals(hostParts[0]))
                        {
                            path = new StringBuffer().append(this.currentPage.url.substring(0, this.currentPage.url.lastIndexOf('/') + 1)).append(path).toString();
                        }
                        else
                        {
                            path = new StringBuffer().append("http://").append(hostParts[0]).append(":").append(hostParts[1]).append(hostParts[4]).append("/").append(path).toString();
                        }
                    }
                }
                else
                {
                    path = new StringBuffer().append("http://").append(hostParts[0]).append(":").append(hostParts[1]).append(hostParts[4]).append("/").append(path).toString();
                }
            }

            return path;
        }
    }

    /**
     * Parses a page stream into PageData and always closes the stream. Parse exceptions are
     * swallowed; a parser error or missing screen produces an empty information page instead of
     * null, so callers can push the result directly.
     */
    private PageData buildPage(HtmlPageParser parser, InputStream input, String url, byte[] data)
    {
        try
        {
            // Parse buffer size in bytes; the cli-buffersize setting overrides it.
            int bufSize = 31200;
            String val = this.lookupSetting("cli-buffersize", true);

            if (val != null)
            {
                bufSize = Integer.parseInt(val);
            }

            parser.parse(input, this, bufSize, data);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (input != null)
                {
                    input.close();
                }
            }
            catch (Exception ex)
            {
            }
        }

        if ((parser == null) || (parser.errorMessage != null) || (parser.screen == null))
        {
            // The placeholder is not cached and has no URL, but it keeps the parser's redirect
            // target so showPage can still follow it.
            PageData errorPage = new PageData(this);
            errorPage.url = null;
            errorPage.screen = new ItemScreen("信息提示");
            errorPage.forms = null;
            errorPage.cacheMode = "false";
            errorPage.params = null;
            errorPage.hasStockScreen = false;
            errorPage.hasKLineScreen = false;
            errorPage.locked = false;

            if (parser != null)
            {
                errorPage.redirectTarget = parser.redirectTarget;
            }

            errorPage.keyNames = null;
            errorPage.keyActions = null;
            return errorPage;
        }
        else
        {
            PageData page = new PageData(this);

            if ((parser.redirectUrl != null) && (parser.redirectUrl.trim().length() > 0))
            {
                // A redirect URL is resolved against the page that is current now, before the new
                // page replaces it.
                page.url = this.resolveUrl(parser.redirectUrl);
            }
            else
            {
                page.url = url;
            }

            page.cacheId = parser.cacheId;
            page.screen = parser.screen;
            page.forms = parser.forms;
            page.cacheMode = parser.cacheMode;
            page.params = parser.params;
            page.hasStockScreen = parser.hasStockScreen;
            page.hasKLineScreen = parser.hasKLineScreen;
            page.locked = false;
            page.redirectTarget = parser.redirectTarget;
            page.keyNames = parser.keyNames;
            page.keyActions = parser.keyValues;

            // Session strings are remembered per host and port of the page URL, so loadWithTag can
            // add them to later requests.
            if (parser.sessionCookie != null)
            {
                Url pageUrl = new Url(page.url);
                this.sessionCookies.put(new StringBuffer().append(pageUrl.host).append(":").append(pageUrl.port).toString(), parser.sessionCookie);
            }

            return page;
        }
    }

    /**
     * Handles the soft commands. Back re-shows the page below the current one, or reloads it with
     * an "update" request when its cacheMode is "update"; exit asks for confirmation through an
     * action string; switch and cancel act on the current screen.
     */
    public final void commandAction(Command cmd, Displayable screen)
    {
        System.out.println(new StringBuffer().append("cmmand action:").append(cmd.getLabel()).toString());

        if (cmd.equals(this.backCommand))
        {
            this.currentPage.needsRefresh = false;

            if ((this.history != null) && (this.history.size() > 0) && (!this.history.isEmpty()))
            {
                PageData previous;

                // When the last history entry is the current page it is popped so the entry below
                // is shown. With only one entry, that page is shown again.
                if ((previous = (PageData)this.history.lastElement()).equals(this.currentPage) && this.history.size() > 1)
                {
                    this.history.removeElementAt(this.history.size() - 1);
                    previous = (PageData)this.history.lastElement();
                }

                if (previous != null)
                {
                    if (previous.cacheMode.equals("update"))
                    {
                        this.navigate(previous.url, null, "update");
                    }
                    else
                    {
                        this.showPage(previous);
                    }
                }
            }
        }
        else if (cmd.equals(this.exitCommand))
        {
            // Goes through the confirm action so quitting uses the same dialog path as page
            // scripts; the nested exitapp() runs on OK.
            this.handleAction("confirm(是否退出应用程序？, exitapp(), )");
        }
        else if (cmd == this.switchCommand)
        {
            if (this.currentPage.screen instanceof TabbedScreen)
            {
                ((TabbedScreen)this.currentPage.screen).nextPage();
            }
        }
        else if ((cmd == this.cancelCommand) && (this.currentPage != null) && (this.currentPage.screen != null))
        {
            this.currentPage.screen.endTransition();
        }
    }

    /**
     * Adds session byte counts to the persistent totals, stops both threads, saves the store and
     * closes the MIDlet. The counters are written before saveRms so they are persisted.
     */
    public final void exit()
    {
        String sessionSent = this.getRuntimeValue("brw_up", false);
        // Read without conversion so raw byte totals, not KB, are added: stored 2048 plus session
        // 1000 is saved as 3048.
        String storedSent = this.lookupSetting("sys-sentcounth", false);
        int total = 0;

        if ((storedSent != null) && (TextUtil.isNumeric(storedSent)))
        {
            total += Integer.parseInt(storedSent);
        }

        if ((sessionSent != null) && (TextUtil.isNumeric(sessionSent)))
        {
            total += Integer.parseInt(sessionSent);
        }

        this.setSetting("sys-sentcounth", new StringBuffer().append("").append(total).toString(), true);
        String sessionReceived = this.getRuntimeValue("brw_down", false);
        String storedReceived = this.lookupSetting("sys-recvcounth", false);
        total = 0;

        if ((storedReceived != null) && (TextUtil.isNumeric(storedReceived)))
        {
            total += Integer.parseInt(storedReceived);
        }

        if ((sessionReceived != null) && (TextUtil.isNumeric(sessionReceived)))
        {
            total += Integer.parseInt(sessionReceived);
        }

        this.setSetting("sys-recvcounth", new StringBuffer().append("").append(total).toString(), true);

        if (this.downloader != null)
        {
            this.downloader.shutdown();
            this.downloader = null;
        }

        if (this.scheduler != null)
        {
            this.scheduler.shutdown();
            this.scheduler = null;
        }

        this.saveRms();
        this.midlet.exit();
    }

    /**
     * Adds a page to history and shows it. Only pages whose screen has children or that carry a
     * redirect are accepted. "new" mode appends, other modes replace the last entry, and cacheMode
     * must be non-null here.
     */
    private void pushPage(PageData page, boolean addToHistory)
    {
        if (page == null)
        {
            return;
        }
        else if (((page.screen != null) && (page.screen.rootContainer.getChildCount() > 0)) || ((page.redirectTarget != null) && (page.redirectTarget.length() > 0)))
        {
            // Trims from index 1, not 0, so the first page stays reachable by gohome; with seven
            // entries one is dropped before the new page is added.
            if (this.history.size() > 6)
            {
                this.history.removeElementAt(1);
            }

            PageData item = null;
            int i;

            if (addToHistory)
            {
                // Only one stock page, one K-line page, one locked page and one page per cacheId
                // are kept: the first earlier match of each kind is removed before the new page
                // goes on.
                if (page.hasStockScreen)
                {
                    for (i = 0; i < this.history.size(); ++i)
                    {
                        item = (PageData)this.history.elementAt(i);

                        if (item.hasStockScreen)
                        {
                            this.history.removeElementAt(i);
                            break;
                        }
                    }
                }

                if (page.hasKLineScreen)
                {
                    for (i = 0; i < this.history.size(); ++i)
                    {
                        item = (PageData)this.history.elementAt(i);

                        if (item.hasKLineScreen)
                        {
                            this.history.removeElementAt(i);
                            break;
                        }
                    }
                }

                if (page.locked)
                {
                    for (i = 0; i < this.history.size(); ++i)
                    {
                        item = (PageData)this.history.elementAt(i);

                        if (item.locked)
                        {
                            this.history.removeElementAt(i);
                            break;
                        }
                    }
                }

                if (page.cacheId != null)
                {
                    for (i = 0; i < this.history.size(); ++i)
                    {
                        item = (PageData)this.history.elementAt(i);

                        if ((item.cacheId != null) && (item.cacheId.equals(page.cacheId)))
                        {
                            this.history.removeElementAt(i);
                            break;
                        }
                    }
                }

                // Only "true" and "update" pages are remembered; "false" pages are shown but leave
                // no history entry.
                if (page.cacheMode.equals("true") || page.cacheMode.equals("update"))
                {
                    this.history.addElement(page);
                }
                else if (page.cacheMode.equals("false"))
                {
                }
            }
            else
            {
                if (page.cacheId != null)
                {
                    // The last slot is skipped because it is overwritten below anyway.
                    for (i = 0; i < this.history.size() - 1; ++i)
                    {
                        item = (PageData)this.history.elementAt(i);

                        if ((item.cacheId != null) && (item.cacheId.equals(page.cacheId)))
                        {
                            this.history.removeElementAt(i);
                            break;
                        }
                    }
                }

                if (page.cacheMode.equals("true") || page.cacheMode.equals("update"))
                {
                    if (this.history.size() > 0)
                    {
                        this.history.setElementAt(page, this.history.size() - 1);
                    }
                    else
                    {
                        this.history.addElement(page);
                    }
                }
            }

            // Exit replaces Back only when history is empty or its sole entry is this page.
            if (this.history.size() > 1)
            {
                page.screen.addCommand(this.backCommand);
            }
            else if ((this.history.size() == 1) && (!this.history.elementAt(0).equals(page)))
            {
                page.screen.addCommand(this.backCommand);
            }
            else
            {
                page.screen.addCommand(this.exitCommand);
            }

            if ((page.screen instanceof TabbedScreen) && (((TabbedScreen)page.screen).getPageCount() > 1))
            {
                page.screen.addCommand(this.switchCommand);
            }

            try
            {
                this.showPage(page);
            }
            catch (Exception e)
            {
                // A page that fails to show is taken back out of history so Back does not return
                // to it.
                this.history.removeElement(page);
            }

            // The first page shown ends the splash; refreshDisplay then puts the page on screen.
            if ((this.splash != null) && (this.splashPending))
            {
                this.splashPending = false;
                this.splash.stop();
                this.splash = null;
                this.refreshDisplay();
            }
        }
    }

    /**
     * Shows the entry `steps` places below the top, then pops that many entries. With five entries
     * and steps 2, index 2 is shown and three entries remain; gohome passes size-1 and lands on
     * index 0.
     */
    private void goBack(int steps)
    {
        if (steps >= this.history.size())
        {
            steps = this.history.size() - 1;
        }

        PageData target = (PageData)this.history.elementAt(this.history.size() - 1 - steps);
        this.showPage(target);

        for (int i = 0; i < steps; ++i)
        {
            this.history.removeElementAt(this.history.size() - 1);
        }
    }

    /**
     * Ends the old screen's transition and stops its refresh. A page with a redirect target starts
     * a new navigation instead of being shown, and currentPage changes only for pages that have a
     * screen.
     */
    private void showPage(PageData page)
    {
        if ((this.currentPage != null) && (this.currentPage.screen != null))
        {
            this.currentPage.screen.endTransition();
            this.currentPage.needsRefresh = false;
        }

        if (page != null)
        {
            if ((page.redirectTarget != null) && (page.redirectTarget.length() > 0))
            {
                this.navigateNew(page.redirectTarget);
            }
            else if (page.screen != null)
            {
                this.currentPage = page;

                if (page.screen instanceof ScreenCanvas)
                {
                    Parser.display.setCurrent(page.screen);

                    if (page.screen.loadAction != null)
                    {
                        // The screen's load action is routed through onEvent as code 5, the same
                        // path the screens use.
                        this.onEvent(new EventMessage(page.screen.screenId, (byte)5, page.screen));
                    }
                }
            }
        }
    }

    public final void refreshDisplay()
    {
        if ((this.currentPage != null) && (this.currentPage.screen != null))
        {
            Parser.display.setCurrent(this.currentPage.screen);
        }
    }

    /**
     * Ends any load transition and shows the message in a BackScreen layered over the current
     * screen, or with nothing underneath when there is no page.
     */
    private void showAlert(String title, String message)
    {
        if ((this.currentPage != null) && (this.currentPage.screen != null))
        {
            this.currentPage.screen.endTransition();
        }

        BackScreen alert = new BackScreen(message, null);

        if ((this.currentPage != null) && (this.currentPage.screen != null))
        {
            BackScreen.show(Parser.display, alert, this.currentPage.screen);
        }
        else
        {
            BackScreen.show(Parser.display, alert, null);
        }
    }

    /**
     * Interprets page action strings of the form name(args), most with a short alias such as fw
     * for forward. Non-strings, blank strings and strings not ending in ')' are ignored.
     */
    public final void handleAction(Object action)
    {
        if ((action != null) && ((action instanceof String)))
        {
            String command = (String)action;

            if (command.trim().length() <= 0)
            {
                return;
            }

            String[] parts;

            // '|' chains actions, each run in order, so arguments cannot contain '|'. Pieces
            // without ')' get one appended and a leading ',' is removed:
            // "save(file)|alert(ok,2,3000)" runs save then alert.
            if (((parts = TextUtil.split("|", command)) != null) && (parts.length > 1))
            {
                for (int i = 0; i < parts.length; ++i)
                {
                    String part = parts[i];

                    if (parts[i].indexOf(")") <= 0)
                    {
                        part = new StringBuffer().append(part).append(")").toString();
                    }

                    if (parts[i].startsWith(","))
                    {
                        part = part.substring(1);
                    }

                    this.handleAction(part);
                }

                return;
            }

            if (!command.endsWith(")"))
            {
                return;
            }

            if (command.startsWith("hide("))
            {
                this.hideElements(command);
            }
            else if (command.startsWith("fw(") || command.startsWith("forward("))
            {
                this.forwardAction(command);
            }
            else if (command.startsWith("gh(") || command.startsWith("gohome("))
            {
                if (command.startsWith("gohome(") || command.startsWith("gh("))
                {
                    this.goBack(this.history.size() - 1);
                }
            }
            else if (command.startsWith("st(") || command.startsWith("submit("))
            {
                String formId;

                if (command.startsWith("submit("))
                {
                    formId = command.substring(7, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("st("))
                    {
                        return;
                    }

                    formId = command.substring(3, command.length() - 1);
                }

                HttpRequest request;

                // Submit builds the form's URL; a result ending in ')' is itself an action and
                // runs as one, and a POST form sends its body with mode "new".
                if ((this.currentPage != null) && ((request = this.currentPage.findForm(formId)) != null))
                {
                    try
                    {
                        String url = request.buildUrl();

                        if ((request.method != null) && (request.method.toLowerCase().equals("post")))
                        {
                            if (url.trim().endsWith(")"))
                            {
                                this.handleAction(url);
                            }
                            else
                            {
                                this.navigate(url, request.body, "new");
                            }
                        }
                        else if (url.trim().endsWith(")"))
                        {
                            this.handleAction(url);
                        }
                        else
                        {
                            this.navigateNew(url);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else if (command.startsWith("rs(") || command.startsWith("reset("))
            {
                String formId;

                if (command.startsWith("reset("))
                {
                    formId = command.substring(6, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("rs("))
                    {
                        return;
                    }

                    formId = command.substring(3, command.length() - 1);
                }

                if (this.currentPage != null)
                {
                    HttpRequest request = this.currentPage.findForm(formId);

                    if (request != null)
                    {
                        request.resetFields();
                    }
                }
            }
            else if (command.startsWith("bk(") || command.startsWith("back("))
            {
                String steps;

                if (command.startsWith("back("))
                {
                    steps = command.substring(5, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("bk("))
                    {
                        return;
                    }

                    steps = command.substring(3, command.length() - 1);
                }

                // back(n) accepts only numeric counts and goBack clamps them to the history size.
                if (TextUtil.isNumeric(steps))
                {
                    this.goBack(Integer.parseInt(steps));
                }
            }
            else if (command.startsWith("rf(") || command.startsWith("refresh("))
            {
                String interval;

                if (command.startsWith("refresh("))
                {
                    interval = command.substring(8, command.length() - 1).trim();
                }
                else
                {
                    if (!command.startsWith("rf("))
                    {
                        return;
                    }

                    interval = command.substring(3, command.length() - 1).trim();
                }

                if ((interval != null) && (interval.length() > 0))
                {
                    // A "#system.key" argument takes the interval from a setting, mapped by
                    // substring: "5" without "15" means 5, else "10", "15" or "30"; the
                    // manual-refresh label schedules nothing.
                    if (interval.indexOf("#system") >= 0)
                    {
                        String key = interval.substring(interval.indexOf("system.") + 7);

                        if ((interval = this.lookupSetting(key, true)) == null)
                        {
                            return;
                        }

                        if ((interval.indexOf("5") >= 0) && (interval.indexOf("15") < 0))
                        {
                            interval = "5";
                        }
                        else if (interval.indexOf("10") >= 0)
                        {
                            interval = "10";
                        }
                        else if (interval.indexOf("15") >= 0)
                        {
                            interval = "15";
                        }
                        else if (interval.indexOf("30") >= 0)
                        {
                            interval = "30";
                        }
                        else if (interval.equals("手动刷新"))
                        {
                            return;
                        }
                    }

                    // The interval is in seconds; refresh(10) schedules a reload of the current
                    // page after 10000 ms.
                    if (TextUtil.isNumeric(interval))
                    {
                        PageData page = this.currentPage;

                        if (!page.needsRefresh)
                        {
                            page.needsRefresh = true;
                        }

                        this.scheduleRefresh(Integer.parseInt(interval) * 1000, page);
                    }
                }
                else if ((this.currentPage != null) && (this.currentPage.url != null))
                {
                    // An empty refresh() reloads the current URL at once in "refresh" mode, which
                    // replaces the last history entry instead of appending.
                    this.load(this.currentPage.url, null, true, "refresh");
                }
            }
            else if (command.startsWith("ud(") || command.startsWith("update("))
            {
                String url;

                if (command.startsWith("update("))
                {
                    url = command.substring(7, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("ud("))
                    {
                        return;
                    }

                    url = command.substring(3, command.length() - 1);
                }

                // "update" mode replaces the last history entry, so the back stack does not grow.
                this.navigate(url, null, "update");
            }
            else if (command.startsWith("show("))
            {
                this.showElements(command);
            }
            else if (command.startsWith("al(") || command.startsWith("alert("))
            {
                String text;

                if (command.startsWith("alert("))
                {
                    text = command.substring(6, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("al("))
                    {
                        return;
                    }

                    text = command.substring(3, command.length() - 1);
                }

                String[] args;

                // Alerts need exactly three comma parts with numeric second and third parts, as in
                // alert(Saved,2,3000); only the first part is displayed.
                if (((args = TextUtil.split(",", text)).length == 3) && ((args[1] == null) || (TextUtil.isNumeric(args[1]))) && ((args[2] == null) || (TextUtil.isNumeric(args[2]))))
                {
                    this.showAlert("警告", args[0]);
                }
            }
            else if (command.startsWith("cf(") || command.startsWith("confirm("))
            {
                String text;

                if (command.startsWith("confirm("))
                {
                    text = command.substring(8, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("cf("))
                    {
                        return;
                    }

                    text = command.substring(3, command.length() - 1);
                }

                String[] args;

                // splitBetween receives '(' and ')' besides ',', which suits arguments that are
                // themselves actions, such as the exitapp() the exit command passes.
                if ((args = TextUtil.splitBetween(",", "(", ")", text)) != null)
                {
                    String message = null;

                    if (args.length > 0)
                    {
                        message = args[0];
                    }

                    String onConfirm = null;

                    if (args.length >= 2)
                    {
                        onConfirm = args[1];
                    }

                    String onCancel = null;

                    if (args.length >= 3)
                    {
                        onCancel = args[2];
                    }

                    BackScreen dialog = new ConfirmBackAlert(this, "确认提示", message, null, onConfirm, onCancel);
                    dialog.addCommand(new Command("确定", Command.OK, 1));
                    dialog.addCommand(new Command("返回", Command.BACK, 1));

                    if ((this.currentPage != null) && (this.currentPage.screen != null))
                    {
                        BackScreen.show(Parser.display, dialog, this.currentPage.screen);
                    }
                    else
                    {
                        BackScreen.show(Parser.display, dialog, null);
                    }

                    this.confirmOpen = true;
                }
            }
            else if (command.startsWith("gw(") || command.startsWith("gettablerow("))
            {
                String target;

                if (command.startsWith("gettablerow("))
                {
                    target = command.substring(12, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("gw("))
                    {
                        return;
                    }

                    target = command.substring(3, command.length() - 1);
                }

                // Without a focused table, gettablerow behaves like forward.
                if ((this.currentPage.screen == null) || !(this.currentPage.screen.getFocusedItem() instanceof TableItem))
                {
                    this.forwardAction(new StringBuffer().append("forward(").append(target).append(")").toString());
                    return;
                }

                try
                {
                    if (!(this.currentPage.screen.getFocusedItem() instanceof TableItem))
                    {
                        return;
                    }

                    String rowNumber = new StringBuffer().append("num:").append(((TableItem)this.currentPage.screen.getFocusedItem()).getSelectedRow()).append(";").toString();
                    // The text "row" in the target is replaced by the URL-encoded serialised table
                    // row followed by "num:<selected row>;".
                    target = TextUtil.replace(target, "row", TextUtil.urlEncode(new StringBuffer().append(((TableItem)this.currentPage.screen.getFocusedItem()).toSerialString()).append(rowNumber).toString(), "UTF-8"));
                }
                catch (Exception e)
                {
                }

                this.navigateNew(target);
            }
            else if (command.startsWith("cr(") || command.startsWith("clearapp("))
            {
                String fileName = this.lookupSetting("cli-rmsfilename", true);

                if (fileName == null)
                {
                    fileName = this.rmsFileName;
                }

                // clearapp deletes the settings store and empties both tables, leaving no settings
                // until configuration is loaded again.
                RecordStoreHelper.delete(new StringBuffer().append(fileName).append("param").toString());
                this.rmsEntries.clear();
                this.rmsEntries = new Hashtable();
                this.rmsSaveEntries.clear();
                this.rmsSaveEntries = new Hashtable();
            }
            else if (command.startsWith("ra(") || command.startsWith("resetapp("))
            {
                RecordStoreHelper.delete(new StringBuffer().append(this.lookupSetting("cli-rmsfilename", true)).append("param").toString());
                this.rmsEntries.clear();
                this.rmsEntries = new Hashtable();
                this.rmsSaveEntries.clear();
                this.rmsSaveEntries = new Hashtable();
                // resetapp additionally reapplies the bundled config and defaults, like a first
                // run.
                this.reloadConfig();
            }
            else if (command.startsWith("sr(") || command.startsWith("saverms("))
            {
                this.saveRms();
            }
            else if (command.startsWith("fc(") || command.startsWith("focus("))
            {
                String name;

                if (command.startsWith("focus("))
                {
                    name = command.substring(6, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("fc("))
                    {
                        return;
                    }

                    name = command.substring(3, command.length() - 1);
                }

                Component control;

                // Controls are found by id through a recursive search of the screen's containers.
                if ((control = this.findControl(name, this.currentPage.screen.rootContainer.getChildren())) != null)
                {
                    this.currentPage.screen.setFocus(control);
                    this.currentPage.screen.repaint();
                }
            }
            else if (command.startsWith("kp(") || command.startsWith("keyboardinput("))
            {
                String target = command.startsWith("keyboardinput(") ? command.substring(14, command.length() - 1) : command.substring(3, command.length() - 1);
                // Builds a small form whose action is the given target and whose "code" field is
                // filled in by the user.
                this.pushPage(this.buildQuickInputPage(target), true);
            }
            else if (command.startsWith("exitapp("))
            {
                this.exit();
            }
            else if (command.startsWith("sa(") || command.startsWith("save("))
            {
                if (command.startsWith("save(") || command.startsWith("sa("))
                {
                    // The argument is the scope; empty means "all".
                    String scope = command.substring(command.indexOf("(") + 1, command.length() - 1);

                    if ((scope == null) || (scope.length() <= 0))
                    {
                        scope = "all";
                    }

                    if ((this.currentPage.screen != null) && (this.currentPage.screen.getFocusedItem() instanceof Selectable))
                    {
                        Selectable field = (Selectable)this.currentPage.screen.getFocusedItem();
                        String key = field.getName();
                        String value = field.getSelectedValue();

                        if ((key != null) && (value != null))
                        {
                            // Scope "file" stores a new key for the next save without making it
                            // visible to lookups this session; any other scope applies it now.
                            if (scope.equals("file"))
                            {
                                this.setSetting(key, value, false);
                            }
                            else
                            {
                                this.setSetting(key, value, true);
                            }
                        }
                    }
                }
            }
            else if (command.startsWith("sm(") || command.startsWith("specialsubmit("))
            {
                String template;

                if (command.startsWith("specialsubmit("))
                {
                    template = command.substring(14, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("sm("))
                    {
                        return;
                    }

                    template = command.substring(3, command.length() - 1);
                }

                HttpRequest request;

                if ((this.currentPage != null) && ((request = (HttpRequest)this.currentPage.forms.elementAt(0)) != null))
                {
                    // Special submit expects the first form to start with three text fields.
                    TextEditor codeField = (TextEditor)request.params.elementAt(0);
                    TextEditor secondField = (TextEditor)request.params.elementAt(1);
                    TextEditor thirdField = (TextEditor)request.params.elementAt(2);

                    if ((codeField == null) || (secondField == null) || (thirdField == null))
                    {
                        return;
                    }

                    boolean codeChanged = false;

                    // Only a 6-character code is submitted.
                    if (codeField.getSelectedValue().length() == 6)
                    {
                        if (!codeField.valueOnFocus.equals(codeField.getSelectedValue()))
                        {
                            codeChanged = true;
                        }
                        else
                        {
                            secondField.valueOnFocus.equals(secondField.getSelectedValue());
                        }

                        // Placeholders named after the three fields are replaced by their encoded
                        // values, "id" by the focused item's id, and "codechange" by 1 when the
                        // code differs from its value at focus time, else 0.
                        String url = TextUtil.replace(template, codeField.getName(), TextUtil.urlEncode(codeField.getSelectedValue(), "UTF-8"));
                        url = TextUtil.replace(url, secondField.getName(), TextUtil.urlEncode(secondField.getSelectedValue(), "UTF-8"));
                        url = TextUtil.replace(url, thirdField.getName(), TextUtil.urlEncode(thirdField.getSelectedValue(), "UTF-8"));
                        url = TextUtil.replace(url, "id", TextUtil.urlEncode(this.currentPage.screen.getFocusedItem().id, "UTF-8"));

                        if (codeChanged)
                        {
                            url = TextUtil.replace(url, "codechange", "1");
                        }
                        else
                        {
                            url = TextUtil.replace(url, "codechange", "0");
                        }

                        this.navigateNew(url);
                    }
                }
            }
            else if (command.startsWith("ds(") || command.startsWith("delmystock("))
            {
                String text;

                if (command.startsWith("delmystock("))
                {
                    text = command.substring(11, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("ds("))
                    {
                        return;
                    }

                    text = command.substring(3, command.length() - 1);
                }

                String[] args;

                // delmystock(type,code) removes the code from the current group's stock or fund
                // list.
                if ((args = TextUtil.split(",", text))[0].trim().equals("stock"))
                {
                    this.removeCode(this.currentGroup, args[1], "stock");
                }
                else if (args[0].trim().equals("fund"))
                {
                    this.removeCode(this.currentGroup, args[1], "fund");
                }
            }
            else if (command.startsWith("dl(") || command.startsWith("delmystocklist("))
            {
                String text;

                if (command.startsWith("delmystocklist("))
                {
                    text = command.substring(15, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("dl("))
                    {
                        return;
                    }

                    text = command.substring(3, command.length() - 1);
                }

                String[] args;

                if (((args = TextUtil.split(",", text))[0] != null) && (args[1] != null))
                {
                    if ((this.currentPage.screen != null) && (this.currentPage.screen.getFocusedItem() instanceof TableItem))
                    {
                        try
                        {
                            String code = null;

                            if (this.currentPage.screen.getFocusedItem() instanceof TableItem)
                            {
                                // Reads the code from the selected row's named column before
                                // removing that row from the table.
                                code = ((TableItem)this.currentPage.screen.getFocusedItem()).getValue(args[1]);
                                ((TableItem)this.currentPage.screen.getFocusedItem()).removeRow(((TableItem)this.currentPage.screen.getFocusedItem()).getSelectedRow());
                            }

                            if (args[0].trim().equals("stock"))
                            {
                                this.removeCode(this.currentGroup, code, "stock");
                            }
                            else if (args[0].trim().equals("fund"))
                            {
                                this.removeCode(this.currentGroup, code, "fund");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (command.startsWith("da(") || command.startsWith("delmystockAll(") || command.startsWith("delmystockall("))
            {
                this.deleteStocks(command);
            }
            else if (command.startsWith("localdelstock("))
            {
                this.localDeleteStock(command);
            }
            else if (command.startsWith("ss(") || command.startsWith("stocksubmit"))
            {
                String text;

                if (command.startsWith("stocksubmit("))
                {
                    text = command.substring(12, command.length() - 1);
                }
                else
                {
                    if (!command.startsWith("ss("))
                    {
                        return;
                    }

                    text = command.substring(3, command.length() - 1);
                }

                String[] args;
                Component control;

                // stocksubmit(x,controlId) makes the value of the named selectable control the
                // current code group.
                if (((args = TextUtil.split(",", text)) != null) && (args.length == 2) && ((control = this.findControl(args[1], this.currentPage.screen.rootContainer.getChildren())) != null) && (control instanceof Selectable))
                {
                    this.setCurrentGroup(((Selectable)control).getSelectedValue());
                }
            }
            else if (command.startsWith("opensetpage") || command.startsWith("osp("))
            {
                if (command.startsWith("opensetpage(") || command.startsWith("osp("))
                {
                    // false selects the variant that saves to file and shows a restart notice
                    // instead of the splash's next button.
                    this.pushPage(this.buildSiteSettingsPage(false), true);
                }
            }
            else if (command.startsWith("resetnetdata(") || command.startsWith("rnd("))
            {
                if (command.startsWith("resetnetdata(") || command.startsWith("rnd("))
                {
                    // Zeroes both session counters and both stored totals.
                    this.setRuntimeValue("brw_up", "0");
                    this.setSetting("sys-sentcounth", "0", true);
                    this.setRuntimeValue("brw_down", "0");
                    this.setSetting("sys-recvcounth", "0", true);
                }
            }
            else if (command.startsWith("splashnext("))
            {
                if (this.splash != null)
                {
                    // Brings the splash back in its message state after the startup site-selection
                    // page.
                    Parser.display.setCurrent(this.splash);
                    this.splash.setState(ProgressCanvas.State_MESSAGE);
                }
            }
        }
    }

    /**
     * Runs a key-bound action. quickinput(target) opens a dialog with a 6-character "code" field
     * whose result goes to target; any other action goes to handleAction.
     */
    private void handleQuickInput(String action, int keyCode, int gameAction)
    {
        if (action.startsWith("qp(") || action.startsWith("quickinput"))
        {
            String target;

            if (action.startsWith("quickinput("))
            {
                target = action.substring(11, action.length() - 1);
            }
            else
            {
                if (!action.startsWith("qp("))
                {
                    return;
                }

                target = action.substring(3, action.length() - 1);
            }

            TextEditor field = new TextEditor(null, null, 6, TextField.URL);
            field.name = "code";
            field.setSelectionListener(this);
            // The dialog is shown over the current screen before the field is added and focused;
            // quickInputOpen marks that it is up.
            OkCancelDialog dialog = new CodeInputForm(this, null, null, field, target);
            OkCancelDialog.show(Parser.display, dialog, this.currentPage.screen);
            dialog.addItem(field);
            Parser.display.setCurrent(dialog);
            field.openForm(dialog);
            this.quickInputOpen = true;
        }
        else
        {
            this.handleAction(action);
        }
    }

    /**
     * For forward, update and gettablerow commands, replaces the control's name inside the
     * argument with the URL-encoded value before running the action. "fw(/q.hsml?k=kw)" with name
     * "kw" and value "abc" becomes "fw(/q.hsml?k=abc)".
     */
    private void handleForwardSubmit(Object action, String name, String value)
    {
        if ((action != null) && ((action instanceof String)))
        {
            String command = (String)action;

            if ((command.startsWith("forward(") || command.startsWith("fw(") || command.startsWith("update(") || command.startsWith("ud(") || command.startsWith("gettablerow(") || command.startsWith("gw(")) && (name != null) && (value != null))
            {
                // The closing ')' is taken off first so only the argument is searched, then put
                // back.
                command = new StringBuffer().append(TextUtil.replace(command.substring(0, command.length() - 1), name, TextUtil.urlEncode(value, "UTF-8"))).append(")").toString();
            }

            this.handleAction(command);
        }
    }

    /**
     * The argument after "hide(" (five characters) is a comma list of control ids; controls not
     * found are skipped.
     */
    private void hideElements(String value)
    {
        String[] names = TextUtil.split(",", value.substring(5, value.length() - 1));

        for (int i = 0; i < names.length; ++i)
        {
            Component item;

            if ((item = this.findControl(names[i], this.currentPage.screen.rootContainer.getChildren())) != null)
            {
                item.setVisible(false);
            }
        }
    }

    /**
     * Same as hideElements; "show(" also has five characters.
     */
    private void showElements(String value)
    {
        String[] names = TextUtil.split(",", value.substring(5, value.length() - 1));

        for (int i = 0; i < names.length; ++i)
        {
            Component item;

            if ((item = this.findControl(names[i], this.currentPage.screen.rootContainer.getChildren())) != null)
            {
                item.setVisible(true);
            }
        }
    }

    /**
     * forward(url) and fw(url) both open url as a new page.
     */
    private void forwardAction(String value)
    {
        if (value.startsWith("forward("))
        {
            value = value.substring(8, value.length() - 1);
        }
        else
        {
            if (!value.startsWith("fw("))
            {
                return;
            }

            value = value.substring(3, value.length() - 1);
        }

        this.navigateNew(value);
    }

    /**
     * Runs after the delete-list page: the argument after "localdelstock(" is "stock" or "fund".
     * The chosen codes come from the last field of that page's first form.
     */
    private void localDeleteStock(String value)
    {
        value = value.substring(14, value.length() - 1);

        if (this.currentTable != null)
        {
            try
            {
                HttpRequest request = (HttpRequest)this.currentPage.forms.elementAt(0);

                if (request == null)
                {
                    return;
                }

                String[] codes = TextUtil.split(",", ((Selectable)request.params.lastElement()).getSelectedValue());

                if (codes == null)
                {
                    return;
                }

                for (int i = 0; i < codes.length; ++i)
                {
                    // Rows of the table remembered by deleteStocks whose key-column value equals
                    // the code are removed, and the code is dropped from the current group's list.
                    String[] rowKeys = this.currentTable.getColumnByKey(this.currentTableKey);

                    for (int j = 0; j < rowKeys.length; ++j)
                    {
                        if (rowKeys[j].equals(codes[i]))
                        {
                            this.currentTable.removeRow(j);
                        }
                    }

                    if (value.trim().equals("stock"))
                    {
                        this.removeCode(this.currentGroup, codes[i], "stock");
                    }
                    else if (value.trim().equals("fund"))
                    {
                        this.removeCode(this.currentGroup, codes[i], "fund");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a temporary checklist page from the focused table: args are type, caption column and
     * code column. It remembers the table for the later localdelstock action.
     */
    private void deleteStocks(String value)
    {
        String text;

        if (value.startsWith("delmystockAll(") || value.startsWith("delmystockall("))
        {
            // "delmystockAll(" and "delmystockall(" are both fourteen characters long, so one cut
            // serves both.
            text = value.substring(14, value.length() - 1);
        }
        else
        {
            if (!value.startsWith("da("))
            {
                return;
            }

            text = value.substring(3, value.length() - 1);
        }

        String[] args = TextUtil.split(",", text);

        if ((this.currentPage.screen != null) && (this.currentPage.screen.getFocusedItem() instanceof TableItem))
        {
            try
            {
                String[] captions = null;
                String[] codes = null;

                if (this.currentPage.screen.getFocusedItem() instanceof TableItem)
                {
                    captions = ((TableItem)this.currentPage.screen.getFocusedItem()).getColumnByKey(args[1]);
                    codes = ((TableItem)this.currentPage.screen.getFocusedItem()).getColumnByKey(args[2]);
                    this.currentTable = (TableItem)this.currentPage.screen.getFocusedItem();
                    this.currentTableKey = args[2];
                }

                if ((captions != null) && (codes != null))
                {
                    // One checkbox per row carries the code as value and the caption as label,
                    // inside a multiple choice group named "row".
                    String hsml = "<hsml> <head title=\"删除自选\" class=\"titlebc,titlefc\">" + "<style href=\"file://css/styles.css\" cache=\"true\"/></head>" + "<body class=\"bi,mbc,mfc,mfs\"><form id=\"aaa\" action=\"null\">" + "<choicegroup name=\"row\" mode=\"multiple\">";

                    for (int i = 0; i < captions.length; ++i)
                    {
                        hsml = new StringBuffer().append(hsml).append("<checkbox class=\"fc\" value=\"").append(codes[i]).append("\" caption=\"").append(captions[i]).append("\" />").toString();
                    }

                    // Both the button and the command ask for confirmation, then run
                    // localdelstock(type) and back() to return to the table.
                    hsml = new StringBuffer().append(hsml).append("</choicegroup></form><button caption=\"删除\" onclick=\"confirm(是否删除?,localdelstock(").append(args[0]).append("),back())\"/>").append("<command>").append("<commanditem caption=\"删除\" action=\"confirm(是否删除?,localdelstock(").append(args[0]).append("),back())\"/>").append("</command>").append("</body>").append("</hsml>").toString();
                    HtmlPageParser pageParser = new HtmlPageParser();
                    PageData page = this.buildPage(pageParser, new ByteArrayInputStream(hsml.getBytes("UTF-8")), null, null);

                    if ((this.currentPage != null) && (this.currentPage.host != null))
                    {
                        page.host = this.currentPage.host;
                    }
                    else
                    {
                        page.host = this.lookupSetting("sys-curhost", true);
                    }

                    if (page != null)
                    {
                        this.pushPage(page, true);
                    }

                    pageParser.release();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first search by id. Containers are only searched through, never matched, and the first
     * match wins.
     */
    private Component findControl(String value, Component[] items)
    {
        if ((value != null) && (items != null))
        {
            for (int i = 0; i < items.length; ++i)
            {
                Component result;

                if ((items[i] instanceof Container))
                {
                    if ((result = this.findControl(value, ((Container)items[i]).getChildren())) != null)
                    {
                        return result;
                    }
                }
                else if ((items[i].id != null) && (items[i].id.equals(value)))
                {
                    return items[i];
                }
            }

            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Turns a comma list of host descriptors into radio boxes; each uses part 3 as caption and the
     * whole descriptor as value, so "h:80:x:Main:/app:/i" is shown as "Main".
     */
    private static String buildRadioGroup(String options)
    {
        String result = "";

        if ((options != null) && (options.length() > 0))
        {
            String[] entries;
            int len = (entries = TextUtil.split(",", options)).length;

            for (int i = 0; i < len; ++i)
            {
                if (entries[i] != null)
                {
                    String[] hostParts = TextUtil.split(":", entries[i]);
                    result = new StringBuffer().append(result).append("<radiobox caption=\"").append(hostParts[3]).append("\" value=\"").append(entries[i]).append("\"/> ").toString();
                }
            }
        }

        return result;
    }

    /**
     * Startup variant of the site page, saving immediately and ending with a next button that
     * returns to the splash.
     */
    public final void showSiteSettings()
    {
        this.pushPage(this.buildSiteSettingsPage(true), true);
    }

    /**
     * Generates the site-selection page as markup. Choice values bind to settings through
     * "#system.key", and a selection saves sys-last-choice, which setSetting also copies to
     * sys-curhost.
     */
    private PageData buildSiteSettingsPage(boolean startup)
    {
        try
        {
            String header = "<hsml cache=\"false\"> " + "<head title=\"站点选择\" class=\"titlebc,titlefc\"> " + "<style href=\"file://css/styles.css\" cache=\"true\"/> " + "</head> " + "<body class=\"bi,mbc,mfc,mfs\"> " + "<text class=\"textfcs\">下次启动是否隐藏该界面？</text> ";
            String page = startup ? header + "<choicegroup name=\"sys-hostset-show\" mode=\"exclusive\" value=\"#system.sys-hostset-show\" onchange=\"save()\"> " : header + "<choicegroup name=\"sys-hostset-show\" mode=\"exclusive\" value=\"#system.sys-hostset-show\" onchange=\"save(file)|alert(设置成功，重启后生效,2,3000)\"> ";
            page = page + "<radiobox caption=\"显示\" value=\"true\"/> <radiobox caption=\"隐藏\" value=\"false\"/> ";
            page = page + "</choicegroup> <br/> <text class=\"textfcs\">站点列表:</text>";
            page = startup ? page + "<choicegroup name=\"sys-last-choice\" mode=\"exclusive\" value=\"#system.sys-last-choice\" onchange=\"save()\">" : page + "<choicegroup name=\"sys-last-choice\" mode=\"exclusive\" value=\"#system.sys-last-choice\" onchange=\"save(file)|alert(站点选择成功，重启后生效,2,3000)\">";
            String cmList = this.lookupSetting("sys-cm-iplist", true);
            String ctList = this.lookupSetting("sys-ct-iplist", true);
            String uniList = this.lookupSetting("sys-uni-iplist", true);

            // The three per-network lists are used when any of them exists; otherwise the single
            // sys-iplist is offered.
            if ((cmList == null) && (ctList == null) && (uniList == null))
            {
                page = page + buildRadioGroup(this.lookupSetting("sys-iplist", true));
            }
            else
            {
                page = page + buildRadioGroup(cmList);
                page = page + buildRadioGroup(ctList);
                page = page + buildRadioGroup(uniList);
            }

            page += "</choicegroup> ";

            if (startup)
            {
                page = page + "<br/><button caption=\"下一步\" onclick=\"splashnext()\"/>";
            }

            String hsml = page + "</body></hsml>";
            HtmlPageParser pageParser = new HtmlPageParser();
            PageData result = this.buildPage(pageParser, new ByteArrayInputStream(hsml.getBytes("UTF-8")), null, null);
            pageParser.release();
            return result;
        }
        catch (Exception e)
        {
            // Returns null on failure; pushPage ignores null pages.
            return null;
        }
    }

    public final void showProxySettings()
    {
        this.pushPage(this.buildProxyPage(), true);
    }

    /**
     * Generates the connection-type page from cli-connecttype-list, offering wap and net when the
     * list is absent, with a link to the site page.
     */
    private PageData buildProxyPage()
    {
        try
        {
            String hsml = "<hsml cache=\"false\"> " + "<head title=\"代理设置\" class=\"titlebc,titlefc\"> " + "<style href=\"file://css/styles.css\" cache=\"true\"/> " + "</head> " + "<body class=\"bi,mbc,mfc,mfs\"> " + "<text class=\"textfcs\">代理设置:</text> " + "<choicegroup name=\"sys-connecttype\" mode=\"exclusive\" value=\"#system.sys-connecttype\" onchange=\"save(file)|alert(代理设置成功，重启后生效,2,0)\"> ";
            String typeList = this.lookupSetting("cli-connecttype-list", true);

            if (typeList == null)
            {
                hsml = hsml + "<radiobox caption=\"wap\" value=\"wap\"/> <radiobox caption=\"net\" value=\"net\"/> ";
            }
            else
            {
                String[] types;
                int count = (types = TextUtil.split(",", typeList)).length;

                for (int i = 0; i < count; ++i)
                {
                    hsml = hsml + new StringBuffer().append("<radiobox caption=\"").append(types[i]).append("\" value=\"").append(types[i]).append("\"/> ").toString();
                }
            }

            hsml = hsml + "</choicegroup> <a onclick=\"opensetpage()\">站点设置</a></body></hsml>";
            HtmlPageParser pageParser = new HtmlPageParser();
            PageData page = this.buildPage(pageParser, new ByteArrayInputStream(hsml.getBytes("UTF-8")), null, null);

            if ((this.currentPage != null) && (this.currentPage.host != null))
            {
                page.host = this.currentPage.host;
            }
            else
            {
                page.host = this.lookupSetting("sys-curhost", true);
            }

            pageParser.release();
            return page;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Generates a one-field form whose action is the given target; submit(quick) sends the field
     * named "code" with that action.
     */
    private PageData buildQuickInputPage(String value)
    {
        String hsml = "<hsml cache=\"false\"> <head title=\"快捷输入\" class=\"titlebc,titlefc\"> <style href=\"file://css/styles.css\" cache=\"true\"/> </head> <body class=\"bi,mbc,mfc,mfs\"> <text class=\"textfcs\">快捷输入:</text>" + new StringBuffer().append("<form id=\"quick\" action=\"").append(value).append("\">").toString() + "<edit defmode=\"abc\" name=\"code\" />" + "<button caption=\"确定\" onclick=\"submit(quick)\"/>" + "</form>" + "</body>" + "</hsml>";

        try
        {
            HtmlPageParser pageParser = new HtmlPageParser();
            PageData page = this.buildPage(pageParser, new ByteArrayInputStream(hsml.getBytes("UTF-8")), null, null);

            if ((this.currentPage != null) && (this.currentPage.host != null))
            {
                page.host = this.currentPage.host;
            }
            else
            {
                page.host = this.lookupSetting("sys-curhost", true);
            }

            pageParser.release();
            return page;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Runs the first-run part of loadConfig again after resetapp cleared the store.
     */
    private void reloadConfig()
    {
        String[] config = this.loadConfigFile();
        this.setSetting("browse-tag@rms", "init", true);

        for (int i = 0; i < config.length / 2; ++i)
        {
            this.applySetting(config[i << 1], config[(i << 1) + 1]);
        }

        this.initDefaults();
    }

    /**
     * Writes all entries of rmsSaveEntries as record 1 in the count-then-pairs layout loadConfig
     * reads, overwriting the record when it exists and appending it otherwise. Errors are
     * swallowed and the store is still closed.
     */
    private void saveRms()
    {
        RecordStoreHelper store = new RecordStoreHelper();
        String fileName = this.lookupSetting("cli-rmsfilename", true);

        if (fileName == null)
        {
            fileName = this.rmsFileName;
        }

        store.open(fileName + "param");

        try
        {
            int size = this.rmsSaveEntries.size();
            Enumeration keys = this.rmsSaveEntries.keys();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeInt(size);

            for (int i = 0; i < size; ++i)
            {
                String key = (String)keys.nextElement();
                Object[] entry = (Object[])this.rmsSaveEntries.get(key);
                dataOut.writeUTF((String)entry[0]);
                dataOut.writeUTF((String)entry[1]);
            }

            if (store.getRecordCount() > 0)
            {
                store.writeRecord(byteOut.toByteArray(), 1);
            }
            else
            {
                store.appendRecord(byteOut.toByteArray());
            }

            dataOut.close();
            byteOut.close();
        }
        catch (Exception e)
        {
        }

        store.close();
    }

    /**
     * Stores a setting; null keys or values are ignored and '_' in a key becomes '-', so
     * "sys_index" and "sys-index" are one key. applyNow false adds a new key only to the save
     * table.
     */
    public final void setSetting(String key, String value, boolean applyNow)
    {
        while (true)
        {
            if ((key != null) && (value != null))
            {
                if (key.indexOf('_') >= 0)
                {
                    key = key.replace('_', '-');
                }

                Object[] entry;

                if ((entry = (Object[])this.rmsEntries.get(key)) == null)
                {
                    entry = new Object[4];
                    entry[0] = key;
                    entry[1] = value;

                    if (applyNow)
                    {
                        this.rmsEntries.put(key, entry);
                    }

                    this.rmsSaveEntries.put(key, entry);
                }
                else
                {
                    entry[1] = value;

                    if (applyNow)
                    {
                        this.rmsEntries.put(key, entry);
                    }

                    this.rmsSaveEntries.put(key, entry);
                }

                // choosing a site also makes it the current host
                if ((key.equals("sys-last-choice")) && (value.length() > 0))
                {
                    key = "sys-curhost";
                    // Loops once more to store the same value under sys-curhost; an empty choice
                    // is not copied.
                    continue;
                }

                return;
            }

            return;
        }
    }

    public final String getSetting(String key)
    {
        return this.lookupSetting(key, true);
    }

    /**
     * Reads a setting; some keys are computed instead of stored. Code lists come from the current
     * group, and sys-rowscount is the number of small-font lines that fit the content area.
     */
    private String lookupSetting(String key, boolean convert)
    {
        if (key == null)
        {
            return null;
        }
        else
        {
            if (key.indexOf('_') >= 0)
            {
                key = key.replace('_', '-');
            }

            if (key.equals("sys-stockcode"))
            {
                return (String)this.stockCodes.get(this.currentGroup);
            }
            else if (key.equals("sys-fundcode"))
            {
                return (String)this.fundCodes.get(this.currentGroup);
            }
            else if (key.equals("sys-clientver"))
            {
                return "2.2.0.16";
            }
            else if (key.equals("sys-rowscount"))
            {
                // Rows are (content height - 5) / (font height + 2): height 300 with a 14-pixel
                // font gives 18; without a page the answer is "10".
                return this.currentPage != null ? new StringBuffer().append("").append((this.currentPage.screen.getContentHeight() - 5) / (TextUtil.fontHeight(Theme.smallFont) + 2)).toString() : "10";
            }
            else
            {
                // Screen sizes come from the current screen when there is one; otherwise the
                // stored value is used.
                if (key.equals("sys-screenw"))
                {
                    if ((this.currentPage != null) && (this.currentPage.screen != null))
                    {
                        return new StringBuffer().append("").append(this.currentPage.screen.getWidth()).toString();
                    }
                }
                else if (key.equals("sys-screenh") && this.currentPage != null && this.currentPage.screen != null)
                {
                    return new StringBuffer().append("").append(this.currentPage.screen.getHeight()).toString();
                }

                return this.getStoredValue(key, convert);
            }
        }
    }

    /**
     * Reads a stored value directly, bypassing the computed keys; loadStockCodes relies on this to
     * get the raw code strings.
     */
    private String getStoredValue(String key, boolean convert)
    {
        Object[] entry = (Object[])this.rmsEntries.get(key);
        String value = null;

        // traffic counters are reported in KB, including the current session
        if ((entry != null) && ((value = (String)entry[1]) != null) && (convert) && (key.equals("sys-sentcounth") || key.equals("sys-recvcounth")))
        {
            String session = "";

            if (key.equals("sys-sentcounth"))
            {
                session = instance.getRuntimeValue("brw_up", false);
            }
            else if (key.equals("sys-recvcounth"))
            {
                session = instance.getRuntimeValue("brw_down", false);
            }

            if ((TextUtil.isNumeric(session)) && (TextUtil.isNumeric(value)))
            {
                // Example: stored 3000 bytes and session 2500 bytes give (5500)/1024 = 5.
                value = new StringBuffer().append("").append((Integer.valueOf(value).intValue() + Integer.valueOf(session).intValue()) / 1024).toString();
            }
            else if (TextUtil.isNumeric(value))
            {
                value = new StringBuffer().append("").append(Integer.valueOf(value).intValue() / 1024).toString();
            }
        }

        return value;
    }

    public final String getValue(String key)
    {
        return this.getRuntimeValue(key, true);
    }

    /**
     * Returns a session value. With convert true the byte counters become whole KB, "2048" giving
     * "2"; sendRequest and exit read with false to keep bytes.
     */
    public final String getRuntimeValue(String key, boolean convert)
    {
        if ((key != null) && (key.length() > 0))
        {
            String val = (String)this.runtimeValues.get(key);

            if ((val != null) && (convert) && (key.equals("brw_up") || key.equals("brw_down")) && (TextUtil.isNumeric(val)))
            {
                val = new StringBuffer().append("").append(Integer.valueOf(val).intValue() / 1024).toString();
            }

            return val;
        }
        else
        {
            return null;
        }
    }

    /**
     * Empty or null values are ignored, so a counter cannot be blanked through here.
     */
    public final void setRuntimeValue(String key, String value)
    {
        if (key != null && key.length() > 0 && value != null && value.length() > 0)
        {
            this.runtimeValues.put(key, value);
        }
    }

    public final void setCurrentGroup(String code)
    {
        this.currentGroup = code;
    }

    /**
     * Parses the stored code strings "group:list;group:list;" into the two tables, splitting each
     * entry at its first ':': "g1:a,b,;" maps "g1" to "a,b,".
     */
    private void loadStockCodes()
    {
        this.stockCodes.clear();
        String[] entries;

        if ((entries = TextUtil.split(";", this.getStoredValue("sys-stockcode", true))) != null)
        {
            for (int i = 0; i < entries.length; ++i)
            {
                String entry = entries[i];
                String group = entry.substring(0, entry.indexOf(':'));
                String list = entry.substring(entry.indexOf(':') + 1);
                this.stockCodes.put(group, list);
            }
        }

        this.fundCodes.clear();

        if ((entries = TextUtil.split(";", this.getStoredValue("sys-fundcode", true))) != null)
        {
            for (int i = 0; i < entries.length; ++i)
            {
                String entry = entries[i];
                String group = entry.substring(0, entry.indexOf(':'));
                String list = entry.substring(entry.indexOf(':') + 1);
                this.fundCodes.put(group, list);
            }
        }
    }

    /**
     * Rebuilds the "group:list;" string from the table and stores it so lookups and the next save
     * see it; enumeration order is the table's.
     */
    private void saveStockCodes()
    {
        String stockList = "";
        Enumeration keys = this.stockCodes.keys();

        while (keys.hasMoreElements())
        {
            String group = (String)keys.nextElement();
            String list = (String)this.stockCodes.get(group);
            stockList = new StringBuffer().append(stockList).append(group).append(":").append(list).append(";").toString();
        }

        this.setSetting("sys-stockcode", stockList, true);
    }

    /**
     * Same as saveStockCodes for the fund table.
     */
    private void saveFundCodes()
    {
        String fundList = "";
        Enumeration keys = this.fundCodes.keys();

        while (keys.hasMoreElements())
        {
            String group = (String)keys.nextElement();
            String list = (String)this.fundCodes.get(group);
            fundList = new StringBuffer().append(fundList).append(group).append(":").append(list).append(";").toString();
        }

        this.setSetting("sys-fundcode", fundList, true);
    }

    /**
     * Replaces a group's list and saves it. A non-empty list gets a trailing comma, "a,b" giving
     * "a,b,"; null becomes an empty list.
     */
    public final void setCodes(String group, String type, String codes)
    {
        if (group != null && type != null)
        {
            if (codes == null)
            {
                codes = "";
            }

            if (!codes.endsWith(",") && codes.length() > 0)
            {
                codes = new StringBuffer().append(codes).append(",").toString();
            }

            if (type.equals("stock"))
            {
                this.stockCodes.put(group, codes);
                this.saveStockCodes();
            }
            else if (type.equals("fund"))
            {
                this.fundCodes.put(group, codes);
                this.saveFundCodes();
            }
        }
    }

    /**
     * True only when the group's list for that type contains the exact code; unknown types and
     * missing groups give false.
     */
    public final boolean containsCode(String group, String code, String type)
    {
        if (group != null && code != null && type != null)
        {
            String[] list = null;

            if (type.equals("stock"))
            {
                list = TextUtil.split(",", (String)this.stockCodes.get(group));
            }
            else if (type.equals("fund"))
            {
                list = TextUtil.split(",", (String)this.fundCodes.get(group));
            }

            if (list == null)
            {
                return false;
            }
            else
            {
                for (int i = 0; i < list.length; ++i)
                {
                    if (list[i] != null && (list[i].equals(code)))
                    {
                        return true;
                    }
                }

                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Appends a code to a group's list unless it is already there. The new list is the existing
     * codes joined with ',' plus the code and a trailing ','.
     */
    public final void addCode(String group, String code, String type)
    {
        if (group != null && code != null && code.length() > 0 && type != null)
        {
            boolean isStock = true;
            String[] val = null;

            if (type.equals("stock"))
            {
                val = TextUtil.split(",", (String)this.stockCodes.get(group));
            }
            else
            {
                if (!type.equals("fund"))
                {
                    return;
                }

                val = TextUtil.split(",", (String)this.fundCodes.get(group));
                isStock = false;
            }

            if (val == null)
            {
                val = new String[0];
            }

            for (int i = 0; i < val.length; ++i)
            {
                if (val[i].equals(code))
                {
                    return;
                }
            }

            if (isStock)
            {
                this.stockCodes.put(group, new StringBuffer().append(TextUtil.join(",", val)).append(code).append(",").toString());
                this.saveStockCodes();
            }
            else
            {
                this.fundCodes.put(group, new StringBuffer().append(TextUtil.join(",", val)).append(code).append(",").toString());
                this.saveFundCodes();
            }
        }
    }

    /**
     * Removes the first matching code. The list is read through lookupSetting, which returns the
     * current group's list, and written back under the given group; callers in this class pass
     * currentGroup.
     */
    private void removeCode(String group, String code, String type)
    {
        if (group != null && code != null && code.length() > 0 && type != null)
        {
            String[] codes = null;

            if (type.equals("stock"))
            {
                codes = TextUtil.split(",", this.lookupSetting("sys-stockcode", true));
            }
            else
            {
                if (!type.equals("fund"))
                {
                    return;
                }

                codes = TextUtil.split(",", this.lookupSetting("sys-fundcode", true));
            }

            if (codes != null)
            {
                if (codes.length > 0)
                {
                    for (int i = 0; i < codes.length; ++i)
                    {
                        if (codes[i].equals(code))
                        {
                            // Copies the codes before and after index i into an array one shorter,
                            // closing the gap.
                            String[] newCodes = new String[codes.length - 1];
                            System.arraycopy(codes, 0, newCodes, 0, i);
                            System.arraycopy(codes, i + 1, newCodes, i, codes.length - i - 1);

                            if (type.equals("stock"))
                            {
                                this.stockCodes.put(group, TextUtil.join(",", newCodes));
                                this.saveStockCodes();
                            }
                            else if (type.equals("fund"))
                            {
                                this.fundCodes.put(group, TextUtil.join(",", newCodes));
                                this.saveFundCodes();
                            }

                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Key hook. '*' reloads the current URL through update() before any page key binding is
     * consulted; other keys go to the page's bindings.
     */
    public final boolean accept(int keyCode)
    {
        if (keyCode == Canvas.KEY_STAR)
        {
            if (this.currentPage != null && (this.currentPage.url != null))
            {
                this.handleAction(new StringBuffer().append("update(").append(this.currentPage.url).append(")").toString());
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ((this.currentPage != null) && (this.currentPage.keyNames != null) && (this.currentPage.keyNames.size() > 0))
        {
            return this.matchKeyBinding(keyCode, this.currentPage.screen.getGameAction(keyCode), this.currentPage.keyNames, this.currentPage.keyActions);
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches a key against the page's parallel key-name and action vectors; the first binding
     * that fits wins. Digits, '*' and '#' match by key code, directions and fire by game action,
     * and "all" matches any key.
     */
    private boolean matchKeyBinding(int keyCode, int gameAction, Vector keys, Vector actions)
    {
        if (keys != null && actions != null)
        {
            for (int i = 0; i < keys.size(); ++i)
            {
                String key = (String)keys.elementAt(i);
                String action = (String)actions.elementAt(i);

                if (key != null && action != null)
                {
                    if (key.equals("1") && keyCode == Canvas.KEY_NUM1)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("2") && keyCode == Canvas.KEY_NUM2)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("3") && keyCode == Canvas.KEY_NUM3)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("4") && keyCode == Canvas.KEY_NUM4)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("5") && keyCode == Canvas.KEY_NUM5)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("6") && keyCode == Canvas.KEY_NUM6)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("7") && keyCode == Canvas.KEY_NUM7)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("8") && keyCode == Canvas.KEY_NUM8)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("9") && keyCode == Canvas.KEY_NUM9)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("0") && keyCode == Canvas.KEY_NUM0)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("*") && keyCode == Canvas.KEY_STAR)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("#") && keyCode == Canvas.KEY_POUND)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    // Direction bindings skip the digit key the device maps to that direction, so
                    // a page binding digit 2 is not also fired as up.
                    if (key.equals("up") && gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("down") && gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("left") && gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("right") && gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("fire") && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }

                    if (key.equals("all"))
                    {
                        this.handleQuickInput(action, keyCode, gameAction);
                        return true;
                    }
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Decodes a response body by content type into result[0], with any header block in result[1]
     * (otherwise null). result needs at least two slots, and errors leave the body null.
     */
    public static void decodeContent(String contentType, byte[] content, Object[] result)
    {
        byte[] decoded = null;
        byte[] header = null;

        if ((contentType != null) && (content != null) && (content.length > 0))
        {
            try
            {
                if ((contentType.trim().indexOf("x-zip-hsml") >= 0) && (content != null))
                {
                    // Zip-typed bodies are unzipped whole.
                    decoded = TextUtil.unzip(content);
                }
                else if ((contentType.trim().indexOf("x-kl_hsml") < 0) && (contentType.trim().indexOf("x-fs_hsml") < 0))
                {
                    // Types other than the two special ones are passed through unchanged.
                    decoded = content;
                }
                else
                {
                    // 4-byte length, then a header block, then the compressed body
                    byte[] lengthBytes = new byte[4];
                    System.arraycopy(content, 0, lengthBytes, 0, 4);
                    header = new byte[TextUtil.readLength(lengthBytes, true)];
                    System.arraycopy(content, 4, header, 0, header.length);
                    int offset = 4 + header.length;
                    // With a 4-byte length of 10, the header is bytes 4 to 13 and the compressed
                    // body starts at byte 14.
                    decoded = new byte[content.length - offset];
                    System.arraycopy(content, offset, decoded, 0, decoded.length);
                    decoded = TextUtil.unzip(decoded);
                }
            }
            catch (Exception e)
            {
            }
        }

        result[0] = decoded;
        result[1] = header;
    }

    /**
     * Schedules a refresh of page after delay milliseconds; a fresh key ties the task to its entry
     * in refreshPages.
     */
    private void scheduleRefresh(int delay, PageData page)
    {
        Object key = new Object();
        this.refreshPages.put(key, page);
        LoadResultListener listener = new LoadResultListener(this);
        ScheduledTask task = new ScheduledTask(listener, delay, key);
        this.scheduler.addTask(task);
    }

    /**
     * Package-level accessors from here to the end give helper classes such as response handlers
     * and dialogs access to private state and methods of a given browser.
     */
    static Vector getPendingRequests(Browser browser)
    {
        return browser.pendingRequests;
    }

    static void showAlertFor(Browser browser, String title, String message)
    {
        browser.showAlert(title, message);
    }

    static PageData buildPageFor(Browser browser, HtmlPageParser parser, InputStream input, String url, byte[] data)
    {
        return browser.buildPage(parser, input, url, data);
    }

    static void pushPageFor(Browser browser, PageData page, boolean addToHistory)
    {
        browser.pushPage(page, addToHistory);
    }

    static String[] getPendingHosts(Browser browser)
    {
        return browser.pendingHosts;
    }

    /**
     * Lets a response handler set or clear the hsml descriptor the next local page will adopt as
     * host.
     */
    static void setPendingHosts(Browser browser, String[] hosts)
    {
        browser.pendingHosts = hosts;
    }

    static Hashtable getRefreshPages(Browser browser)
    {
        return browser.refreshPages;
    }

    static void scheduleRefreshFor(Browser browser, int delay, PageData page)
    {
        browser.scheduleRefresh(delay, page);
    }

    static void handleForwardFor(Browser browser, Object action, String name, String value)
    {
        browser.handleForwardSubmit(action, name, value);
    }

    /**
     * Lets a dialog resume a deferred load after confirmation, with the original URL as tag.
     */
    static void loadWithTagFor(Browser browser, String url, byte[] postData, boolean showCancel, String mode, String tag)
    {
        browser.loadWithTag(url, postData, showCancel, mode, tag);
    }
}
