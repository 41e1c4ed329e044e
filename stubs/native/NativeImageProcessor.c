/* Stand-in for the AndroidPhotoFilters library's native part (libNativeImageProcessor), which no
   registry serves: an empty JNI library so that System.loadLibrary("NativeImageProcessor") passes on
   the JVM; the filters themselves run in Java (stubs/libs/com/zomato/photofilters). */
int native_image_processor_stand_in;
