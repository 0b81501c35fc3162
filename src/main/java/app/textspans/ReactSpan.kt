package app.textspans

/** Marks the spans that React Native's text views own (React Native keeps its own ReactSpan internal). */
interface ReactSpan
