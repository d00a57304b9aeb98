package com.quavavio.spark

/**
  * Settings of TDWriter. It is captured in the closures of the upload tasks, so it is Serializable (as a case class).
  * The range of maxRowCountPerPartition (100 ... 1,000,000) is checked by TDSparkWriter, the only source of overwrite.
  */
case class TDWriterConfig(
    previewRowSize: Int = 20,
    // Files of a partition are grouped into upload parts of at least this size; more than one group makes a
    // multipart upload
    multipartUploadThreshold: Long = 64L * 1024 * 1024,
    timeShuffle: Boolean = true,
    forceRepartition: Boolean = true,
    maxRowCountPerPartition: Long = 1000000
) {
  def overwrite(user: TDSparkWriter): TDWriterConfig = {
    this.copy(
      timeShuffle = user.timeShuffle,
      forceRepartition = user.forceRepartition,
      maxRowCountPerPartition = user.maxRowCountPerPartition
    )
  }
}
