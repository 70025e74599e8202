package qualifier

import com.squareup.moshi.JsonQualifier

/** Marks a topic that Moshi reads and writes with the adapter registered for this qualifier. */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class TopicQualifier
