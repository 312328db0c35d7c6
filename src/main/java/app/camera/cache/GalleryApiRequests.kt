package app.camera.cache

// Request bodies that GalleryApiService and CloudUploadApiService declare. No code in the app builds
// one of them yet, so they carry no fields; the gallery and upload work adds the fields its calls send.

class CreateGalleryRequest

class UpdateGalleryRequest

class DeletePhotosRequest

class PreUploadPhotoRequest

class PhoneGallerySettingsRequest

class PhoneGallerySettingsDetailRequest

class PhoneResourcePrepareRequest

class PhoneUploadActionRequest

class PreUploadRequest

class UploadCallbackRequest
