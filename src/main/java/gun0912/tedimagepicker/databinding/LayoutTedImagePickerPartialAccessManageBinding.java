/*
 * Typed handle for the partial-access notice strip, which holds a notice text view and a manage
 * text view. Callers either inflate the layout or wrap a view already inflated from it. Each
 * convenience overload fills in the default binding component and delegates to the deprecated
 * overload that takes a component. That overload casts what ViewDataBinding returns to this type.
 */
package gun0912.tedimagepicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import gun0912.tedimagepicker.R;

public abstract class LayoutTedImagePickerPartialAccessManageBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvPartialAccessManage;

  @NonNull
  public final TextView tvPartialAccessNotice;

  /**
   * The parent passes its views in the order manage, then notice. _localFieldCount goes to the
   * base class unchanged.
   */
  protected LayoutTedImagePickerPartialAccessManageBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tvPartialAccessManage, TextView tvPartialAccessNotice) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvPartialAccessManage = tvPartialAccessManage;
    this.tvPartialAccessNotice = tvPartialAccessNotice;
  }

  @NonNull
  public static LayoutTedImagePickerPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LayoutTedImagePickerPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutTedImagePickerPartialAccessManageBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // Inflates R.layout.layout_ted_image_picker_partial_access_manage, optionally under root.
    // attachToRoot decides whether the new view is added to root right away.
    return (LayoutTedImagePickerPartialAccessManageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.layout_ted_image_picker_partial_access_manage, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static LayoutTedImagePickerPartialAccessManageBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent and false for attaching leave the returned root detached, so it must be added
    // to a hierarchy later.
    return (LayoutTedImagePickerPartialAccessManageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.layout_ted_image_picker_partial_access_manage, null, false, component);
  }

  public static LayoutTedImagePickerPartialAccessManageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutTedImagePickerPartialAccessManageBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Reuses an already inflated view of this layout rather than creating new views.
    return (LayoutTedImagePickerPartialAccessManageBinding)ViewDataBinding.bind(component, view, R.layout.layout_ted_image_picker_partial_access_manage);
  }
}
