/*
 * Tests the MPC1 partition file code on local temp files: it writes rows with MPCFileWriter, reads
 * every column back through gzip input filters and msgpack unpackers, and checks merging,
 * splitting, the gzip filters, the output filters and byte ranges of input files. The helpers
 * build on one another: write makes a file from rows of nullable values, save puts a writer's
 * output in a new temp file, readColumns decodes each column block, and rows zips the columns back
 * into rows by name. Every file goes into the one temp directory that the TempFileAllocator hands
 * out from.
 */
package com.quavavio.partition

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, FileOutputStream, IOException, InputStream, UncheckedIOException}
import java.nio.ByteBuffer
import java.nio.channels.{Channels, ReadableByteChannel}
import java.nio.file.Files
import java.time.Duration
import java.util.zip.{CRC32, GZIPInputStream, GZIPOutputStream}

import com.quavavio.partition.mpc.MPCFile
import com.quavavio.partition.mpc.buffer.{Buffer, IoBufferAllocator}
import com.quavavio.partition.mpc.filter.{FilterSink, FilteredReadableByteChannel, InputFilter, InputStreamFilter, OutputStreamFilter, ReadableByteChannelFilterSource}
import com.quavavio.partition.mpc.filter.gzip.{GzipInputFilterFactory, GzipInputStreamFilter, NativeGzipInputFilter, NativeGzipInputFilterFactory, NativeGzipOutputFilter, ZStream}
import com.quavavio.partition.mpc.merge.{GZIPBlockBuilder, MPCFileMerger, MPCFileSplitter, TimeIndexMPCFileWriter}
import com.quavavio.partition.mpc.reader.input.{InputFilterMessageBufferInput, LocalInputFile, SharedLocalInputFile}
import com.quavavio.partition.mpc.writer.{MPCFileWriter, TempFileAllocator}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import org.msgpack.core.MessagePack
import org.msgpack.value.{Value, ValueFactory}

import scala.jdk.CollectionConverters._

class PartitionTest {
  /**
   * One temp directory per test instance; allocator creates every test file inside it.
   */
  private val tmp       = Files.createTempDirectory("partition-test").toFile
  private val alloc     = new IoBufferAllocator(1000)
  private val allocator = new TempFileAllocator(tmp)
  /**
   * null becomes nil, and Int widens to the same integer value as Long, so 3 and 3L compare equal;
   * any other type throws MatchError.
   */
  private def v(x: Any): Value = x match {
    case null      => ValueFactory.newNil()
    case l: Int    => ValueFactory.newInteger(l.toLong)
    case l: Long   => ValueFactory.newInteger(l)
    case s: String => ValueFactory.newString(s)
  }

  private def newFile(): File = allocator.allocate("test-", ".mpc")

  /**
   * The output stream is closed even if writeTo fails; closing the writer is left to the caller.
   */
  private def save(w: MPCFileWriter): File = {
    val f   = newFile()
    val out = new FileOutputStream(f)
    try w.writeTo(out.getChannel)
    finally out.close()
    f
  }

  /** Every column of an MPC1 file, decoded by the given filter kind: name -> values in row order */
  private def readColumns(f: File, filter: () => InputFilter = () => GzipInputFilterFactory.get(alloc).newInputFilter()): Seq[(String, Seq[Value])] = {
    // The header channel and one channel per column block are all opened on this one input file.
    val in = new SharedLocalInputFile(f)
    try {
      // The header gives each column's name, offset and size; the codec must be gzip for the
      // filters used here.
      val info = MPCFile.readHeaderAndColumnInfo(in.openChannel(0, in.size()), in.size())
      assertEquals("gzip", info.getHeader.getSimpleBlockData.getCompressionCodec.getCode)
      info.getColumnList.asScala.toSeq.map { c =>
        // Each column gets a new filter, fed only from that column's byte range.
        val fl = filter()
        fl.setSource(new ReadableByteChannelFilterSource(in.openChannel(c.getOffset, c.getSize), alloc))
        val u      = MessagePack.newDefaultUnpacker(new InputFilterMessageBufferInput(fl))
        // Reads values until the block is exhausted; rows relies on each column holding one value
        // per row, with nil where a row lacked the key.
        val values = Iterator.continually(u).takeWhile(_.hasNext).map(_.unpackValue()).toVector
        u.close()
        new String(c.getName, "UTF-8") -> values
      }
    } finally in.close()
  }

  private def rows(cols: Seq[(String, Seq[Value])], names: String*): Seq[Seq[Value]] = {
    val m = cols.toMap
    // The row count comes from the first name's column, and every other name needs at least as
    // many values, or the lookup throws.
    m(names.head).indices.map(i => names.map(n => m(n)(i)))
  }

  // time: every row; a: every row but nil in row 5; late: rows >= 200 (turns dense mid-way); rare: rows 7 and 350
  private def sample(n: Int): Seq[Seq[Any]] = (0 until n).map { i =>
    // Row 5 is (1300, nil, nil, nil), and row 200 is (13000, "a200", 200, nil).
    Seq(1000L + i * 60, if (i == 5) null else s"a$i", if (i >= 200) i.toLong else null, if (i == 7 || i == 350) s"r$i" else null)
  }

  private def write(data: Seq[Seq[Any]], names: Seq[String] = Seq("time", "a", "late", "rare")): File = {
    val w = new MPCFileWriter(allocator)
    try {
      data.foreach { r =>
        // Null values drop their key, so each record is a map of only its present columns; row 5
        // of sample holds time alone.
        val kvs = names.zip(r).filter(_._2 != null).flatMap { case (k, x) => Seq(v(k), v(x)) }
        w.add(ValueFactory.newMap(kvs: _*))
      }
      w.finish()
      // The record count is read after finish and must equal the number of rows added.
      assertEquals(data.size.toLong, w.getRecordCount)
      save(w)
    } finally w.close()
  }

  @Test def writeSparseAndDenseColumnsAndReadBack(): Unit = {
    val data = sample(400)
    val f    = write(data)
    val native = readColumns(f)
    assertEquals(Set("time", "a", "late", "rare"), native.map(_._1).toSet)
    // Sparse columns come back with one value per row, so they line up with time row by row.
    assertEquals(data.map(_.map(v)), rows(native, "time", "a", "late", "rare"))
    // The stream gzip filter must decode exactly the same columns as the factory's filter.
    assertEquals(native, readColumns(f, () => new GzipInputStreamFilter(alloc)))
  }

  @Test def mergeFilesWithDifferentColumns(): Unit = {
    val f1     = write(Seq(Seq(10L, "x"), Seq(20L, "y"), Seq(30L, null)), Seq("time", "a"))
    val f2     = write(Seq(Seq(5L, 1L), Seq(40L, 2L)), Seq("time", "b"))
    // The merged file's columns follow this list's order, whatever order the input files use.
    val merger = new MPCFileMerger(allocator, java.util.Arrays.asList("time", "b", "a"))
    try {
      // The numbers match f1's row count and its first and last time.
      merger.write(f1, 3, 10, 30)
      merger.write(f2, 2, 5, 40)
      val w = merger.finish()
      // The index keys are the smallest and largest times across both files, 5 and 40, though the
      // rows keep their file order.
      assertEquals((5L, 5L, 40L), (w.getRecordCount, w.getFirstIndexKey, w.getLastIndexKey))
      val cols = readColumns(save(w))
      assertEquals(Seq("time", "b", "a"), cols.map(_._1))
      // A column that a source file lacks reads as nil for that file's rows.
      val expected = Seq(Seq(10L, null, "x"), Seq(20L, null, "y"), Seq(30L, null, null), Seq(5L, 1L, null), Seq(40L, 2L, null))
      assertEquals(expected.map(_.map(v)), rows(cols, "time", "b", "a"))
    } finally merger.close()
    // A block file that cannot be created fails at once
    assertThrows(classOf[UncheckedIOException], () => new GZIPBlockBuilder(new File(tmp, "missing/block.gz")))
  }

  private def split(f: File, positions: Array[MPCFileSplitter.SplitPositions]): Seq[TimeIndexMPCFileWriter] = {
    val s = new MPCFileSplitter(allocator, java.util.Arrays.asList("time"))
    s.write(f, positions)
    s.finish().asScala.toSeq
  }

  @Test def splitByRecordCountAndByTimeRange(): Unit = {
    val data = sample(10)
    val f    = write(data)
    val byCount = split(f, MPCFileSplitter.splitByRecordCount(f.length(), 10, Long.MaxValue, 4))
    // The 10 records come out as 4, 3, 3, spread evenly rather than 4, 4, 2.
    assertEquals(Seq(4L, 3L, 3L), byCount.map(_.getRecordCount))
    // Times step by 60 from 1000, so the first split spans rows 0 to 3 (1000 to 1180) and the next
    // starts at 1240.
    assertEquals(Seq((1000L, 1180L), (1240L, 1360L), (1420L, 1540L)), byCount.map(w => (w.getFirstIndexKey, w.getLastIndexKey)))
    // 5 records in the 4 splits that the size asks for: none is left empty
    assertEquals(Seq(2L, 1L, 1L, 1L), MPCFileSplitter.splitByRecordCount(400, 5, 100, Long.MaxValue).map(_.size).toSeq)
    // Concatenated in split order, the parts give back the original rows; rare's r7 lands in the
    // third split.
    val parts = byCount.map(w => rows(readColumns(save(w)), "time", "a", "rare"))
    assertEquals(data.map(r => Seq(r(0), r(1), r(3)).map(v)), parts.flatten)

    // times 100, 1900, ... 9100: two rows per 3600-second range
    val timed  = write((0 until 6).map(i => Seq(100L + i * 1800L, s"a$i")), Seq("time", "a"))
    val byTime = split(timed, MPCFileSplitter.splitByTimeRange(timed, 3600))
    // The six times (100, 1900, 3700, 5500, 7300, 9100) fall two to each 3600-second range, giving
    // three splits.
    assertEquals(Seq((100L, 1900L), (3700L, 5500L), (7300L, 9100L)), byTime.map(w => (w.getFirstIndexKey, w.getLastIndexKey)))
    assertEquals(Seq(Seq("a0", "a1"), Seq("a2", "a3"), Seq("a4", "a5")).map(_.map(v)), byTime.map(w => readColumns(save(w)).toMap.apply("a")))
    // a file without a time column gives no split
    assertEquals(0, MPCFileSplitter.splitByTimeRange(write(Seq(Seq("x")), Seq("a")), 3600).length)
  }

  /**
   * A fixed 200000-byte input, so every run compresses the same bytes.
   */
  private val data: Array[Byte] = (0 until 200000).map(i => ((i * 31 / 7) % 253).toByte).toArray
  private def gzip(bytes: Array[Byte]): Array[Byte] = {
    val b = new ByteArrayOutputStream()
    val g = new GZIPOutputStream(b)
    g.write(bytes)
    g.close()
    b.toByteArray
  }
  private def readAll(ch: ReadableByteChannel): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val buf = ByteBuffer.allocate(777)
    // A read of 0 bytes just loops again; only -1 ends the loop, and the channel is then closed.
    while (ch.read(buf) >= 0) { out.write(buf.array(), 0, buf.position()); buf.clear() }
    ch.close()
    out.toByteArray
  }

  @Test def nativeAndStreamGzipFiltersDecodeTheSameBytes(): Unit = {
    // The native checks below need the zlib binding, and with it available the factory returns the
    // native filter.
    assertTrue(ZStream.available())
    assertTrue(GzipInputFilterFactory.get(alloc).isInstanceOf[NativeGzipInputFilterFactory])
    val gz = gzip(data)
    def channel() = Channels.newChannel(new ByteArrayInputStream(gz))
    val native = new NativeGzipInputFilter(alloc)
    assertArrayEquals(data, readAll(new FilteredReadableByteChannel(channel(), native, alloc)))
    // The native filter keeps a running CRC32 of the decoded bytes, which must equal one computed
    // over the input.
    val crc = new CRC32(); crc.update(data)
    assertEquals(crc.getValue, native.crc())
    // isEos reports that the gzip stream's end was reached.
    assertTrue(native.isEos)
    assertArrayEquals(data, readAll(new FilteredReadableByteChannel(channel(), new GzipInputStreamFilter(alloc), alloc)))
    // After reset(), one native filter decodes a second stream
    val reused = new NativeGzipInputFilter(alloc)
    val first  = new FilteredReadableByteChannel(channel(), reused, alloc)
    // Drains the first stream without keeping it, so reset is called on a filter at end of stream.
    while (first.read(ByteBuffer.allocate(65536)) >= 0) {}
    reused.reset()
    val second = data.take(20000)
    assertArrayEquals(second, readAll(new FilteredReadableByteChannel(Channels.newChannel(new ByteArrayInputStream(gzip(second))), reused, alloc)))

    // corrupt deflate data is an error, not an early end
    val bad = gz.clone(); (20 until 60).foreach(i => bad(i) = 0xff.toByte)
    val e = assertThrows(classOf[IOException], () => readAll(new FilteredReadableByteChannel(
      Channels.newChannel(new ByteArrayInputStream(bad)), new NativeGzipInputFilter(alloc), alloc)))
    assertTrue(e.getMessage.startsWith("zlib failed"), e.getMessage)

    // A zero-length read while a source buffer is held gives 0
    val stream = new SourceReading
    stream.setSource(new ReadableByteChannelFilterSource(channel(), alloc))
    // The first byte of the gzip data comes back as an unsigned int, and the source is left
    // holding a buffer.
    assertEquals(gz(0) & 0xff, stream.source.read())
    val zeroLength: ThrowingSupplier[Int] = () => stream.source.read(new Array[Byte](8), 0, 0)
    // The timeout makes a zero-length read that blocks fail the test instead of hanging it.
    assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), zeroLength))
  }

  /**
   * Exposes getSourceStream so the test can read the filter's source directly.
   */
  private class SourceReading extends InputStreamFilter(alloc) {
    def source: InputStream = getSourceStream
  }

  /** Collects what a filter writes; buffers are direct as zlib needs */
  private class CollectingSink extends FilterSink {
    val out           = new ByteArrayOutputStream()
    var completed     = false
    var closed        = false
    private val buf   = ByteBuffer.allocateDirect(1024)
    def getCurrentBuffer: ByteBuffer = buf
    /**
     * Flips the buffer to copy out what the filter wrote, then clears it for the next write.
     */
    def forward(): Unit = {
      buf.flip(); val a = new Array[Byte](buf.remaining()); buf.get(a); out.write(a); buf.clear()
    }
    /**
     * Bytes still in the buffer are forwarded before completion is marked.
     */
    def complete(): Unit = { forward(); completed = true }
    def close(): Unit    = closed = true
  }

  /**
   * A heap buffer whose release does nothing, used to hand bytes to offer.
   */
  private def heapBuffer(bytes: Array[Byte]): Buffer = new Buffer {
    private val b                   = ByteBuffer.wrap(bytes)
    def getByteBuffer: ByteBuffer = b
    def release(): Unit           = ()
  }

  @Test def outputFiltersWriteIntoSink(): Unit = {
    val sink = new CollectingSink
    val gz   = new NativeGzipOutputFilter
    gz.setSink(sink)
    gz.offer(heapBuffer(data.take(150000)))
    // offer hands over a whole buffer, while write returns how many bytes it took: all 50000
    // remaining here.
    assertEquals(50000, gz.write(ByteBuffer.wrap(data.drop(150000))))
    gz.complete()
    assertTrue(sink.completed)
    // The sink output must be valid gzip that decodes to all 200000 bytes, the offered and written
    // parts in order.
    assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(sink.out.toByteArray)).readAllBytes())
    gz.close()
    // Closing before complete() drops the stream and still closes the sink
    val abortedSink = new CollectingSink
    val aborted     = new NativeGzipOutputFilter
    aborted.setSink(abortedSink)
    aborted.write(ByteBuffer.wrap(data.take(1000)))
    aborted.close()
    assertTrue(abortedSink.closed)

    val plainSink = new CollectingSink
    val plain     = new OutputStreamFilter
    plain.setSink(plainSink)
    plain.offer(heapBuffer(data.take(3000)))
    plain.write(ByteBuffer.wrap(data.slice(3000, 5000)))
    plain.complete()
    // Without compression the sink gets the offered 3000 bytes, then the written 2000, unchanged.
    assertArrayEquals(data.take(5000), plainSink.out.toByteArray)
  }

  @Test def inputFilesGiveByteRanges(): Unit = {
    val f = newFile()
    Files.write(f.toPath, (0 until 100).map(_.toByte).toArray)
    val local = new LocalInputFile(f)
    // Offset 10 with limit 20 yields exactly bytes 10 to 29.
    assertArrayEquals((10 until 30).map(_.toByte).toArray, readAll(local.openChannel(10, 20)))
    assertEquals(100L, local.size())
    local.close()

    val shared = new SharedLocalInputFile(f)
    val (c1, c2) = (shared.openChannel(5, 10), shared.openChannel(90, 10))
    val (b1, b2) = (ByteBuffer.allocate(20), ByteBuffer.allocate(20))
    // interleaved reads keep their own positions; closing one leaves the other usable
    c1.read(b1.limit(3)); c2.read(b2.limit(4)); c1.close(); c1.read(b1.limit(20)); c2.read(b2.limit(20))
    // c1's range is bytes 5 to 14, so once its 10 bytes are read, a further read gives -1.
    assertEquals(-1, c1.read(b1))
    // flip sets the limit to the bytes read; array() is the whole backing array, so take(10) picks
    // the range's bytes.
    assertEquals((5 until 15).map(_.toByte), b1.flip().array().take(10).toSeq)
    assertEquals((90 until 100).map(_.toByte), b2.flip().array().take(10).toSeq)
    // A range past the end of the file is refused: 95 plus 10 exceeds the 100-byte size.
    assertThrows(classOf[IllegalArgumentException], () => shared.openChannel(95, 10))
    shared.close()
  }
}
