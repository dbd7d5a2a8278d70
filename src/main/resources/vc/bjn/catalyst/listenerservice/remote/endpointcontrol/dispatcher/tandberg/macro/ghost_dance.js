// Placeholder for the ghost_dance macro: the script this macro really runs is not known here, so this one
// does nothing.
