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
   * Flag string, "true" by default.
   */
  protected String flag = "true";


  /**
   * Name/value pairs for the page.
   */
  protected Hashtable params;


  /**
   * Indicates whether a timer update has been missed and a delayed update should occur.
   */
  protected boolean needsRefresh = false;

  /**
   * Indicates whether the page is currently busy.
   */
  protected boolean busy = false;

  /**
   * Indicates whether the page has something pending.
   */
  protected boolean pending = false;

  /**
   * Indicates whether the page is locked for editing.
   */
  protected boolean locked = false;

  /**
   * Current error on the page, if any.
   */
  protected String error = null;


  /**
   * Previous URLs on the page.
   */
  protected Vector history;


  /**
   * Links/buttons/fields to display with items.
   */
  protected Vector items;

  /**
   * Associated UI information for the page.
   */
  public ScreenCanvas info;

  /**
   * Saved results for a bookmarks page.
   */
 	protected Vector bookmarks;

 	/**
 	 * Current host for the page.
 	 */
 	protected String host;


 	/**
 	 * Character set to use when sending and receiving text for the page.
 	 */
  protected String charset;
  
  /**
   * Every field keeps its default. url, params, history, items, bookmarks, host and charset start
   * null.
   */
  public PageData(Browser browser) {
  }
  
  /**
   * 查找指定的元素
   * @param type 元素类型
   * @return 元素
   */
  protected final HttpRequest findItem(String type) {
    
    //如果参数类型为NULL 或者 items 为 NULL 直接返回 NULL
    if (type == null || items == null) return null;
      
    //循环items 元素
    for (int i = 0; i < items.size(); i++) {
      //如果当前元素的类型是空的 或者获取到的对象类型不是要查找的类型 则继续
      if ((((HttpRequest)items.elementAt(i)).id == null)
          || !((HttpRequest)items.elementAt(i)).id.equals(type)) continue;
      
      
      // Returns the first item whose id equals type. items must hold only HttpRequest objects,
      // or the cast throws.
      return (HttpRequest)items.elementAt(i); //返回找到的目标元素
    }

    // null is also returned for a null type or null items.
    return null; //什么都没有找到 直接返回NULL
  }
    
}
