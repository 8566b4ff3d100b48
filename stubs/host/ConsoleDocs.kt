// Stand-in for the system's document provider behind the pickers and save dialogs: serves the
// console's files through content:// uris with display name, size and type, for reading and writing.
// Also serves MediaStore's authority: insert makes target/midia/<DISPLAY_NAME> and answers its uri.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

class ConsoleDocs : ContentProvider() {
    companion object {
        const val AUTHORITY = "stubs.docs"
        /** Files inserted into the media store, for the console's system lines. */
        @JvmField val media = LinkedBlockingQueue<File>()
        fun uri(f: File, authority: String = AUTHORITY): Uri =
            Uri.Builder().scheme("content").authority(authority).path(f.absolutePath).build()
        private fun file(uri: Uri) = File(uri.path ?: "")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = file(uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            addRow(cols.map { when (it) { OpenableColumns.DISPLAY_NAME -> f.name; OpenableColumns.SIZE -> f.length(); else -> null } })
        }
    }

    override fun getType(uri: Uri): String =
        if (file(uri).extension.equals("pdf", true)) "application/pdf" else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri)
        if (mode.contains('w')) f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val f = File("target/midia", values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null)
        f.parentFile?.mkdirs(); f.createNewFile(); media.add(f)
        return uri(f, MediaStore.AUTHORITY)
    }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
