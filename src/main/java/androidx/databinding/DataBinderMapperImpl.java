package androidx.databinding;

/**
 * The app's mapper that DataBindingUtil loads; it hands on the app module's mapper, which collects
 * the adapters' and the image picker's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new kr.or.garrovik.shop.DataBinderMapperImpl());
  }
}
