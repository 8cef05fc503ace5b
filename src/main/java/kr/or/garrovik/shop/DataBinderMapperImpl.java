/*
 * Answers the data binding framework's lookups for this app module: which binding fits a layout,
 * the name of a binding variable id, and a layout id by tag. The layout table and the tag map are
 * both empty, so both getDataBinder overloads return null and getLayoutId returns 0.
 * collectDependencies lists two other mappers, the base-adapters one and the one in the package
 * that holds the partial-access bindings, and those cover layouts this mapper does not.
 */
package kr.or.garrovik.shop;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP;

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and the table is empty. So localizedLayoutId
    // is 0 for every layout id and the tag check is skipped.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  static {
    INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new gun0912.tedimagepicker.DataBinderMapperImpl());
    return result;
  }

  public String convertBrIdToString(int id) {
    // Gives the variable name for a binding id, for example 13 gives "items". Ids outside 0 to 24
    // give null.
    return InnerBrLookup.brIds.get(id);
  }

  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.layoutIds.get(tag);
    // The value is unboxed only after the null check. Because the map is empty, this always
    // returns 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> brIds;

    static {
      // Index 0 is "_all", the id that stands for every variable. The other names follow in
      // ascending string order.
      SparseArray<String> result = new SparseArray<String>(25);
      result.put(0, "_all");
      result.put(1, "album");
      result.put(2, "background");
      result.put(3, "buttonBackground");
      result.put(4, "buttonDrawableOnly");
      result.put(5, "buttonGravity");
      result.put(6, "buttonText");
      result.put(7, "buttonTextColor");
      result.put(8, "duration");
      result.put(9, "imageCountFormat");
      result.put(10, "isAlbumOpened");
      result.put(11, "isOpened");
      result.put(12, "isSelected");
      result.put(13, "items");
      result.put(14, "media");
      result.put(15, "mediaCountText");
      result.put(16, "selectType");
      result.put(17, "selectedAlbum");
      result.put(18, "selectedNumber");
      result.put(19, "showButton");
      result.put(20, "showDuration");
      result.put(21, "showZoom");
      result.put(22, "text");
      result.put(23, "textColor");
      result.put(24, "uri");
      brIds = result;
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> layoutIds;

    static {
      // Initial capacity is 0, and no tags are added, so getLayoutId finds nothing here.
      HashMap<String, Integer> result = new HashMap<String, Integer>(0);
      layoutIds = result;
    }
  }
}
