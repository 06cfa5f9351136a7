package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a single page.
 */
public final class PageData {
  
  /**
   * Current URL of the page.
   */
  protected String url;

  
  /**
   * Cache mode of the page, "true" by default.
   */
  protected String cacheMode = "true";


  /**
   * Name/value pairs for the page.
   */
  protected Hashtable params;


  /**
   * Indicates whether a timer update has been missed and a delayed update should occur.
   */
  protected boolean needsRefresh = false;

  /**
   * Indicates whether the page holds a stock screen.
   */
  protected boolean hasStockScreen = false;

  /**
   * Indicates whether the page holds a K-line screen.
   */
  protected boolean hasKLineScreen = false;

  /**
   * Indicates whether the page is locked for editing.
   */
  protected boolean locked = false;

  /**
   * URL to load in place of the page, if any.
   */
  protected String redirectTarget = null;


  /**
   * Names of the keys the page binds to actions.
   */
  protected Vector keyNames;


  /**
   * Forms of the page.
   */
  protected Vector forms;

  /**
   * Screen that shows the page.
   */
  public ScreenCanvas screen;

  /**
   * Actions bound to the keys in keyNames, in the same order.
   */
 	protected Vector keyActions;

 	/**
 	 * Current host for the page.
 	 */
 	protected String host;


 	/**
 	 * Cache id of the page; a page with the same id replaces it in the history.
 	 */
  protected String cacheId;
  
  /**
   * Every field keeps its default. url, params, keyNames, forms, keyActions, host and cacheId
   * start null.
   */
  public PageData(Browser browser) {
  }
  
  /**
   * 查找指定的表单
   * @param id 表单标识
   * @return 表单
   */
  protected final HttpRequest findForm(String id) {
    
    //如果参数id为NULL 或者 forms 为 NULL 直接返回 NULL
    if (id == null || forms == null) return null;
      
    //循环forms 元素
    for (int i = 0; i < forms.size(); i++) {
      //如果当前表单的标识是空的 或者不是要查找的标识 则继续
      if ((((HttpRequest)forms.elementAt(i)).id == null)
          || !((HttpRequest)forms.elementAt(i)).id.equals(id)) continue;
      
      
      // Returns the first form with that id. forms must hold only HttpRequest objects,
      // or the cast throws.
      return (HttpRequest)forms.elementAt(i); //返回找到的目标表单
    }

    // null is also returned for a null id or null forms.
    return null; //什么都没有找到 直接返回NULL
  }
    
}
