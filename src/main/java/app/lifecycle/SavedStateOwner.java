package app.lifecycle;

import androidx.lifecycle.x;
import app.lifecycle.e;

/**
 * Extends x and adds access to a registry of type e.
 */
public interface SavedStateOwner extends x {
    e getSavedStateRegistry();
}
