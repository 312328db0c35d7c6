package photo

/** A photo job whose failure is reported together with the exception. */
class PhotoTask
