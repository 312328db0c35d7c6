package app.camera2
