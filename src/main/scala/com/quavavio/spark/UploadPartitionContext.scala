package com.quavavio.spark

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType

/**
  * What one upload transaction needs: the transaction (txxName), the target table and the frame to write.
  */
case class UploadPartitionContext(
    td: TDSparkContext,
    txxName: String,
    table: TDTableName,
    udpKeys: Option[TDPartitioner.UDPKeys],
    dataFrame: DataFrame,
    tdSchema: StructType,
    uploadStartTime: Long,
    config: TDWriterConfig
) {
  // The first 8 letters or digits of the transaction name, e.g. "1b4e28ba" of "1b4e28ba-2fa1-11d2-883f-0016d3cca427".
  // It names the local temp folder of the transaction, so only file-name-safe characters are kept.
  def txxShortName: String = txxName.filter(_.isLetterOrDigit).take(8)
  // Prefix of the log messages of this transaction
  def txxPrefix: String = s"txx:${txxShortName}"
}
