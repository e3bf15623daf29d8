package com.xst.golddata.fileupload

/** The kinds of storage that uploaded files go to. */
enum FileProtoVO {
    LOCAL, FTP, SFTP, WEBDAV
}
