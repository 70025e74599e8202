package qualifier

import com.squareup.moshi.JsonQualifier

/** Marks a subscription id that Moshi reads and writes with the adapter registered for this qualifier. */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class SubscriptionIdQualifier
