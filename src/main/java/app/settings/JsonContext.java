/*
 * Each context keeps at most one child, reused and reset by every startObject or startArray, so
 * only one open path exists at a time. setFieldName and nextState advance the counters and return
 * status codes for the caller.
 */
package app.settings;

/**
 * Nesting context. Type 0 is the root, startObject makes type 2 and startArray makes type 1. Only
 * type 2 accepts field names. An index of -1 means no entries yet.
 */
public class JsonContext extends BaseJsonContext {
  protected final JsonContext _parent;
  
  protected DuplicateDetector _dups;
  
  /**
   * Single reused child; its duplicate detector is copied from this one only when the child is
   * first created.
   */
  protected JsonContext _child;
  
  protected String _currentName;
  
  protected boolean _gotName;
  
  protected JsonContext(int type, JsonContext parent, DuplicateDetector dups) {
    this._type = type;
    this._parent = parent;
    this._dups = dups;
    this._index = -1;
  }
  
  private final void _checkDup(DuplicateDetector dd, String name) throws JsonException {
    if (dd.isDuplicate(name)) {
      Object src = dd.getSource();
      // The error carries the detector's source only when it is a JsonGenerator.
      throw new JsonParseException("Duplicate field '" + name + "'", (src instanceof JsonGenerator) ? (
          JsonGenerator)src : null);
    } 
  }
  
  public static JsonContext forRoot(DuplicateDetector dups) { return new JsonContext(0, null, dups); }
  
  public final String getName() { return this._currentName; }
  
  public JsonContext getParent() { return this._parent; }
  
  public JsonContext startObject() {
    JsonContext ctxt = this._child;
    if (ctxt == null) {
      this._child = ctxt = new JsonContext(2, this, 
          
          (this._dups == null) ? null : this._dups.copy());
      return ctxt;
    } 
    // Resetting also clears the detector, so names from a previous sibling object are not counted
    // as duplicates.
    ctxt.reset(2);
    return ctxt;
  }
  
  public JsonContext startArray() {
    JsonContext ctxt = this._child;
    if (ctxt == null) {
      this._child = ctxt = new JsonContext(1, this, 
          
          (this._dups == null) ? null : this._dups.copy());
      return ctxt;
    } 
    ctxt.reset(1);
    return ctxt;
  }
  
  protected JsonContext reset(int type) {
    this._type = type;
    this._index = -1;
    this._currentName = null;
    this._gotName = false;
    DuplicateDetector dd = this._dups;
    if (dd != null)
      dd.reset(); 
    return this;
  }
  
  public int setFieldName(String name) throws JsonException {
    if (this._type == 2) {
      if (!this._gotName) {
        this._gotName = true;
        this._currentName = name;
        DuplicateDetector dd = this._dups;
        if (dd != null)
          _checkDup(dd, name); 
        // The first field of an object (index -1) returns 0 and later ones return 1; a second name
        // before a value, or a name outside an object, returns 4.
        return (this._index < 0) ? 0 : 1;
      } 
      return 4;
    } 
    return 4;
  }
  
  public int nextState() {
    if (this._type == 2) {
      // In an object, a value without a preceding name returns 5.
      if (!this._gotName)
        return 5; 
      this._gotName = false;
      this._index++;
      return 2;
    } 
    if (this._type == 1)
      return (this._index++ < 0) ? 0 : 1; 
    this._index++;
    // At the root the first value returns 0 and every later one returns 3.
    return (this._index != 0) ? 3 : 0;
  }
}
