/*
 * Wraps the Plazma HTTP API in typed calls: each POST sends a compact JSON body with the API key,
 * parses the reply as JSON and extracts fields into case classes. The calls carry values between
 * one another: the partition name and upload URLs come from the prepare calls, and the ETags
 * uploadPartition returns go into commitPartition's multiparts. listFiles serves reads by
 * returning a PlazmaUrl for each listed partition file. Apart from its config and HTTP client, the
 * client keeps no state between calls.
 */
package com.quavavio.spark.plazma

import com.quavavio.spark.TDTableName
import com.quavavio.spark.TDWriter.MPC1Stat
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.mpc.DataFrameCodec
import org.json4s._
import org.json4s.jackson.JsonMethods._
import wvlet.log.LogSupport

import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
  * An upload URL of a multipart upload
  */
case class MultiPart(uploadUrl: String)

/**
  * A partition prepared for a single upload
  */
case class PreparedPartition(partitionName: String, uploadUrl: String, encrypt: Boolean)

/**
  * Calls the Plazma API: partition file listing, partition uploads and their commits in a transaction.
  */
class PlazmaAPIClient(config: PlazmaAPIConfig, http: TDHttpClient) extends LogSupport {
  /**
   * DefaultFormats lets extract and extractOrElse read plain JSON strings, numbers and booleans.
   */
  private implicit val formats: Formats = DefaultFormats

  /**
   * endpoint already carries a scheme, so path is appended as is and needs its leading slash.
   */
  private def apiUrl(path: String): String = s"${config.endpoint}${path}"

  /**
   * Renders the body without whitespace and sends it as UTF-8 bytes; the reply body must be JSON,
   * or parse throws.
   */
  private def post(path: String, body: JValue): JValue = {
    val json = compact(render(body))
    val resp = http.postTDApi(apiUrl(path), config.apiKey) { request =>
      request.withContent(json.getBytes(StandardCharsets.UTF_8))
    }
    parse(resp.contentString)
  }

  def newTransaction(database: String): MetadataTransaction = {
    // unique_name must be present or extract throws, while status and update_xtime fall back to
    // empty strings.
    val r = post("/v1/transaction/start", JObject("database" -> JString(database)))
    MetadataTransaction(
      uniqueName = (r \ "unique_name").extract[String],
      status = (r \ "status").extractOrElse[String](""),
      updateXtime = (r \ "update_xtime").extractOrElse[String]("")
    )
  }

  def preparePartition(database: String, sessionId: String): PreparedPartition = {
    val r = post(
      "/v1/partition/prepare",
      JObject("database" -> JString(database), "session_id" -> JString(sessionId))
    )
    // encrypt is false when the reply omits it.
    PreparedPartition(
      partitionName = (r \ "partition_name").extract[String],
      uploadUrl = (r \ "upload_url").extract[String],
      encrypt = (r \ "encrypt").extractOrElse[Boolean](false)
    )
  }

  def prepareMultipart(database: String, sessionId: String, numParts: Int): PrepareMultiPart = {
    val r = post(
      "/v1/partition/prepare_multipart",
      JObject("database" -> JString(database), "session_id" -> JString(sessionId), "num_parts" -> JInt(numParts))
    )
    // Each element of upload_parts gives one MultiPart in reply order; a missing upload_parts
    // field gives an empty list.
    PrepareMultiPart(
      partitionName = (r \ "partition_name").extract[String],
      multipartUploadId = (r \ "multipart_upload_id").extract[String],
      uploadPart = (r \ "upload_parts").children.map(x => MultiPart((x \ "upload_url").extract[String]))
    )
  }

  /**
    * Uploads the bytes of the stream (size bytes) to the upload URL, closes the stream, and returns the ETag of the
    * upload without quotes. The bytes are sent as they are, whatever the encrypt flag says.
    */
  def uploadPartition(uploadUrl: String, in: InputStream, size: Long, encrypt: Boolean): String = {
    // The whole stream is read into memory before the PUT, and it is closed even when reading
    // fails.
    val bytes =
      try {
        in.readAllBytes()
      } finally {
        in.close()
      }
    val resp = http.putTDApi(uploadUrl, config.apiKey) { request =>
      request.withContentType("application/octet-stream").withContent(bytes)
    }
    // A reply without an ETag header gives an empty string; a header value of "abc123" in quotes
    // gives abc123.
    resp.getHeader("ETag").getOrElse("").replace("\"", "")
  }

  def commitPartition(
      sessionId: String,
      partitionName: String,
      database: String,
      table: String,
      partitionStat: MPC1Stat,
      bucketNumber: Option[Int],
      multipartId: Option[String],
      multiparts: Seq[MultipartUploadPart]
  ): Unit = {
    // bucket_number and multipart_id are sent as JSON null when absent, and multiparts as an empty
    // array when there are none.
    post(
      "/v1/partition/commit",
      JObject(
        "session_id"      -> JString(sessionId),
        "partition_name"  -> JString(partitionName),
        "database"        -> JString(database),
        "table"           -> JString(table),
        "record_count"    -> JInt(partitionStat.recordCount),
        "first_index_key" -> JInt(partitionStat.firstIndexKey),
        "last_index_key"  -> JInt(partitionStat.lastIndexKey),
        "file_size"       -> JInt(partitionStat.fileSize),
        "bucket_number"   -> bucketNumber.map(JInt(_)).getOrElse(JNull),
        "multipart_id"    -> multipartId.map(JString(_)).getOrElse(JNull),
        "multiparts" -> JArray(multiparts.toList.map { p =>
          // Parts are sent in Seq order, each with the position, size and etag it carries.
          JObject("position" -> JInt(p.position), "size" -> JInt(p.size), "etag" -> JString(p.etag))
        })
      )
    )
  }

  def commitTransaction(
      database: String,
      sessionId: String,
      table: String,
      dataSize: Long,
      recordCount: Long,
      schema: Seq[Map[String, String]],
      preview: Seq[Map[String, Any]]
  ): Unit = {
    // Each schema map becomes a JSON object of string fields; each preview row is turned into JSON
    // by DataFrameCodec.toJson.
    post(
      "/v1/transaction/commit",
      JObject(
        "database"     -> JString(database),
        "session_id"   -> JString(sessionId),
        "table"        -> JString(table),
        "data_size"    -> JInt(dataSize),
        "record_count" -> JInt(recordCount),
        "schema"       -> JArray(schema.toList.map(c => JObject(c.toList.map { case (k, v) => JField(k, JString(v)) }))),
        "preview"      -> JArray(preview.toList.map(DataFrameCodec.toJson))
      )
    )
  }

  /**
    * Lists the partition files of the table holding rows of the time range [min, max), only of the given buckets
    * when bucketNumbers is not empty. Records older than expirationSec seconds before now are expired: the files that
    * hold only such records are left out.
    */
  def listFiles(table: TDTableName, min: Long, max: Long, expirationSec: Long, bucketNumbers: Seq[Int]): Seq[PlazmaUrl] = {
    // URLEncoder uses form encoding, so a space becomes '+'.
    def enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8)
    // Numbers go unencoded. Seq(1, 3) sends bucket_numbers=1%2C3, and an empty bucketNumbers sends
    // bucket_numbers with an empty value.
    val query = Seq(
      s"database=${enc(table.db)}",
      s"table=${enc(table.table)}",
      s"from=${min}",
      s"to=${max}",
      s"expiration_sec=${expirationSec}",
      s"bucket_numbers=${enc(bucketNumbers.mkString(","))}"
    ).mkString("&")
    // A GET with every parameter in the query; each element of the reply's files array gives one
    // PlazmaUrl.
    val resp = http.getTDApi(apiUrl(s"/v1/partition/list?${query}"), config.apiKey)
    (parse(resp.contentString) \ "files").children.map { f =>
      // url, size and record_count must all be present; extract throws on a missing one.
      PlazmaUrl(
        objectUrl = (f \ "url").extract[String],
        size = (f \ "size").extract[Long],
        recordCount = (f \ "record_count").extract[Long]
      )
    }
  }
}
