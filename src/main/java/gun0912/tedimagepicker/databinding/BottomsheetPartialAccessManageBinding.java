/*
 * Gives typed access to the three text views of the partial-access bottom sheet layout, and offers
 * static ways to inflate that layout or attach to a view already inflated from it. Each overload
 * without a component argument passes the default binding component to the deprecated overload
 * that takes one. That overload does the work through the ViewDataBinding base class. The view
 * fields are set once, in the constructor, and never change after that.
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

public abstract class BottomsheetPartialAccessManageBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvGrantFullAccessPhotoVideo;

  @NonNull
  public final TextView tvSelectMorePhotoVideo;

  /**
   * Keeps the three views it is given. _localFieldCount is the number of observed fields the
   * binding tracks, and it is passed unchanged to the base class.
   */
  protected BottomsheetPartialAccessManageBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tvCancel, TextView tvGrantFullAccessPhotoVideo,
      TextView tvSelectMorePhotoVideo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvCancel = tvCancel;
    this.tvGrantFullAccessPhotoVideo = tvGrantFullAccessPhotoVideo;
    this.tvSelectMorePhotoVideo = tvSelectMorePhotoVideo;
  }

  @NonNull
  public static BottomsheetPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BottomsheetPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BottomsheetPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal returns the base type, so the result is cast to this class. The layout id
    // fixes which binding class comes back.
    return (BottomsheetPartialAccessManageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.bottomsheet_partial_access_manage, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BottomsheetPartialAccessManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the root view to a
    // hierarchy.
    return (BottomsheetPartialAccessManageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.bottomsheet_partial_access_manage, null, false, component);
  }

  public static BottomsheetPartialAccessManageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BottomsheetPartialAccessManageBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up a binding for an existing view of this layout instead of inflating a new one.
    return (BottomsheetPartialAccessManageBinding)ViewDataBinding.bind(component, view, R.layout.bottomsheet_partial_access_manage);
  }
}
