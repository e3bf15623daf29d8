package com.xst.golddata

import com.xst.golddata.fileupload.FileProtoVO

/** Holds the storage kind that the editor and upload tags branch on. */
class ImageHolder {
    FileProtoVO protoVO
}
