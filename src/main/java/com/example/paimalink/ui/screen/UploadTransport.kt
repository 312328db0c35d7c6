package com.example.paimalink.ui.screen

/** Where the scanned code leads: a PC on the LAN, or binding this phone to a cloud account. */
enum class UploadTransport { PC_TRANSFER, CLOUD_BINDING }

/** The same choice under the name UiActionHandler uses. */
typealias Destination = UploadTransport
