/*
 * Immutable update-dialog state holding its texts, an optional download link, and download fields
 * that default to false, zero and empty.
 */
package id.web.xzm.gardadipa

data class UpdateDialogState(
  val title: String,
  val message: String,
  val downloadUrl: String?,
  val primaryLabel: String,
  val isDownloading: Boolean = false,
  val downloadProgress: Int = 0,
  val downloadStatus: String = ""
)
