// Box Report: answers the names of the boxes it was run on
var names = [];
for (var i = 0; i < boxes.length; i++) { names.push(boxes[i].name); }
names.join(", ");
