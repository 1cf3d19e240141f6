#!/bin/sh
# Stand-in for the back-end program that works the queue folder of the -sv$ server (H2XPRQ).
# It is not that program: it answers each request Q$<tag>.PGO with the request itself, renaming it
# to R$<tag>.XXX and then to R$<tag>.PGO, so that the response shows up only when complete.
# usage: sh stubs/queue-backend.sh /tmp/h2x/PGXFILES
queue=${1:?usage: sh stubs/queue-backend.sh QUEUE_FOLDER}
while :; do
  for q in "$queue"/Q\$*.PGO; do
    name=${q##*/}
    # the marker Q$$$$$$$.PGO only says that the queue has changed
    [ -f "$q" ] && [ "$name" != 'Q$$$$$$$.PGO' ] || continue
    tag=${name#Q\$}; tag=${tag%.PGO}
    mv "$q" "$queue/R\$$tag.XXX" && mv "$queue/R\$$tag.XXX" "$queue/R\$$tag.PGO"
  done
  sleep 0.1
done
