// Placeholder for the virgin_moon macro: the script this macro really runs is not known here, so this one
// does nothing.
