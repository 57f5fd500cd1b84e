/*
 * Receives one outcome of an OCR request: result text or an error message.
 */
package com.bellenor.zhuan.wenzi.ocr;

public interface OcrCallback {
    void onSuccess(String result);
    void onError(String errorMessage);
}
