package com.vallero.homeserviceswebkittemplate.shared.viewmodel

import androidx.lifecycle.ViewModel

/** The QR scanner screen's view model (ScanQRCodeActivity asks for it; it holds no state). */
class ScanViewModel : ViewModel()
