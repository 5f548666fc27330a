package pl.renrarex.procesy5.filter;

/**
 * Declares nothing. The numbered SearchFilters classes carry the filter logic.
 */
abstract class SearchFilters {}
